/*
 * Downloads a stored file through one of its public links. It first lists the file's links with
 * the given token and stops on any error code. It then picks a link with activePublicLink and
 * downloads from that link's path with the same token, reporting the outcome as a storage message.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.StoredFile

internal suspend fun ChatViewModel.downloadStorageFileWithLink(
    token: String,
    fileId: String,
    file: StoredFile,
) {
    val result = mediaClient.listPublicLinks(token, fileId)
    val errorCode = result.errorCode
    if (errorCode != null) {
        // Only the "unauthorized" code also clears the media auth before the error is shown; other
        // codes just show their mapped message.
        if (errorCode == "unauthorized") {
            clearMediaAuth()
        }
        showStorageError(storageShareErrorMessage(errorCode))
        return
    }

    val link = activePublicLink(result.links)
    // No active link, which includes an empty link list, ends here without any download attempt.
    if (link == null) {
        showStorageError("Сначала создайте публичную ссылку")
        return
    }

    when (downloadStoredFile(file, link.downloadPath, token)) {
        StorageFileDownloadResult.Missing -> showStorageError("Файл больше недоступен")
        StorageFileDownloadResult.MissingDownloadPath -> showStorageError("Ссылка для скачивания недоступна")
        StorageFileDownloadResult.Error -> showStorageError("Не удалось скачать файл")
        StorageFileDownloadResult.Cancelled -> showStorageInfo("Скачивание отменено")
        is StorageFileDownloadResult.Success -> showStorageInfo("Файл сохранен в Загрузки")
    }
}
