/*
 * Applies a storage upload reply: it drops the matching pending upload, then either merges the
 * returned file into the sorted list or shows an error.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.StoredFile
import com.meltanex.app.ui.model.PendingStorageUpload

internal fun ChatViewModel.applyStorageUploadResult(clientFileId: String?, status: String, file: StoredFile?, errorCode: String?) {
    clientFileId?.takeIf { it.isNotBlank() }?.let { id ->
        storagePendingUploads = storagePendingUploads.filterNot { it.clientFileId == id }
    }

    if (status == "success" && file != null) {
        // Any entry with the same fileId is removed first, so a re-reported file replaces its old
        // entry instead of appearing twice.
        storageFiles = sortStorageFiles(storageFiles.filterNot { it.fileId == file.fileId } + file)
        storageState = "success"
    } else {
        showStorageError(storageUploadErrorMessage(errorCode))
        // On failure, the state falls back to "empty" only when no stored files and no pending
        // uploads remain.
        storageState = when {
            storageFiles.isNotEmpty() -> storageState
            storagePendingUploads.isNotEmpty() -> storageState
            else -> "empty"
        }
    }
}
