/*
 * Applies a storage delete reply by refreshing the file list on success, or by logging and showing
 * an error otherwise.
 */
package com.meltanex.app.ui.viewmodel

internal fun ChatViewModel.applyStorageDeleteResult(status: String, errorCode: String?) {
    pendingStorageDeleteFileId = null
    if (status == "success") {
        refreshStorageFiles()
    } else {
        appendDevLog("storage", "Не удалось удалить файл: ${errorCode ?: status}")
        showStorageError(storageDeleteErrorMessage(errorCode))
    }
}
