/*
 * Stores the reply to a storage file listing request, sorted, and sets storageState to empty,
 * success, unauthorized or error.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.StoredFile

 internal suspend fun ChatViewModel.handleStorageFilesResult(
    status: String,
    files: List<StoredFile>,
    errorCode: String?
) {
    pendingStorageFilesRequest = false
    if (status == "success") {
        storageFiles = sortStorageFiles(files)
        // If uploads are still pending, the state stays "success" even when no stored files came
        // back.
        storageState = if (storageFiles.isEmpty() && storagePendingUploads.isEmpty()) "empty" else "success"
    } else {
        appendDevLog("storage", "Не удалось загрузить хранилище: ${errorCode ?: status}")
        storageState = if (errorCode == "unauthorized") "unauthorized" else "error"
    }
}
