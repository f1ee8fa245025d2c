/*
 * Downloads a stored file with the current media auth token. It turns each download outcome into a
 * storage message for the user: an error when the file is missing, has no download path or fails,
 * and an info message when the download is cancelled or succeeds.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.StoredFile

internal suspend fun ChatViewModel.downloadStorageFileWithCurrentToken(
    file: StoredFile,
    rawDownloadPath: String,
) {
    // The token is read from currentMediaAuthToken() at call time, and the raw path is passed
    // through unchanged.
    when (downloadStoredFile(file, rawDownloadPath, currentMediaAuthToken())) {
        StorageFileDownloadResult.Missing -> showStorageError("Файл больше недоступен")
        StorageFileDownloadResult.MissingDownloadPath -> showStorageError("Ссылка для скачивания недоступна")
        StorageFileDownloadResult.Error -> showStorageError("Не удалось скачать файл")
        StorageFileDownloadResult.Cancelled -> showStorageInfo("Скачивание отменено")
        is StorageFileDownloadResult.Success -> showStorageInfo("Файл сохранен в Загрузки")
    }
}
