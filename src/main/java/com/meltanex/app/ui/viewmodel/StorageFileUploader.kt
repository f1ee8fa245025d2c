/*
 * Runs one HTTP upload of a picked file into the user's storage for ChatViewModel, which creates
 * it with a valid media token and invokes it in a coroutine. The file first goes through
 * prepareStorageUpload for its name, type and the empty and size checks. It is then listed in
 * storagePendingUploads while mediaClient uploads it from a stream opened on the URI. Afterwards
 * the pending entry is removed. A returned file is merged into the sorted storage list, while a
 * failure drops the token on unauthorized and shows the mapped error.
 */
package com.meltanex.app.ui.viewmodel

import android.net.Uri
import com.meltanex.app.data.network.StoredFile
import com.meltanex.app.ui.model.PendingStorageUpload

internal class StorageFileUploader(
    private val viewModel: ChatViewModel,
    private val uri: Uri,
    private val token: String
) {
    private fun info(message: String) = viewModel.showStorageInfo(message)
    private fun error(message: String) = viewModel.showStorageError(message)
    private fun clearMediaAuth() = viewModel.clearMediaAuth()
    private fun sortStorageFiles(items: List<StoredFile>) = viewModel.sortStorageFiles(items)
    private fun storageUploadErrorMessage(errorCode: String?) = viewModel.storageUploadErrorMessage(errorCode)
    private fun clearStorageActionMessageState() = viewModel.clearStorageActionMessageState()

    /**
     * Clears the previous storage message first, so only this upload's outcome shows.
     */
    suspend operator fun invoke() {
        clearStorageActionMessageState()
        val prepared = viewModel.prepareStorageUpload(uri)
        // A preparation error is shown and stops the upload before anything is listed.
        prepared.errorMessage?.let {
            error(it)
            return
        }
        val upload = prepared.upload ?: return
        viewModel.storagePendingUploads = viewModel.storagePendingUploads + PendingStorageUpload(
            clientFileId = upload.clientFileId,
            fileName = upload.fileName,
            sizeBytes = upload.sizeBytes
        )
        // The stream is opened by the client when the upload starts
        val uploadResult = viewModel.mediaClient.uploadFile(
            token, upload.fileName, upload.mimeType, upload.sizeBytes,
            { viewModel.appContext.contentResolver.openInputStream(upload.uri) }
        )
        // The pending entry is removed before the result is applied, so the empty check below sees
        // the list without it.
        viewModel.storagePendingUploads = viewModel.storagePendingUploads.filterNot { it.clientFileId == upload.clientFileId }
        // Success replaces any entry with the same file id, sorts the list again, and sets the
        // state to success.
        uploadResult.file?.let { file ->
            viewModel.storageFiles = sortStorageFiles(viewModel.storageFiles.filterNot { it.fileId == file.fileId } + file)
            viewModel.setStorageState("success")
            info("Файл загружен")
        } ?: run {
            if (uploadResult.errorCode == "unauthorized") clearMediaAuth()
            // The state becomes empty only when no files and no other uploads remain; otherwise it
            // stays success, so the current list stays on screen.
            viewModel.setStorageState(if (viewModel.storageFiles.isEmpty() && viewModel.storagePendingUploads.isEmpty()) "empty" else "success")
            error(storageUploadErrorMessage(uploadResult.errorCode))
        }
    }
}
