/*
 * Saves a message file on the IO dispatcher, posts the outcome as a chat action message, and
 * always clears the message's downloading mark.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.model.Message

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatViewModel.downloadMessageFileTask(message: Message, url: String) {
    try {
        val saved = withContext(Dispatchers.IO) {
            saveDownloadedMessageFile(url, message)
        }
        val statusMessage = if (saved) {
            "Файл сохранен в Загрузки/MeltaNexFile"
        } else {
            "Не удалось скачать файл"
        }
        if (!saved) appendDevLog("chat", "Не удалось скачать файл")
        setChatActionMessage(statusMessage)
    } finally {
        // This runs in finally, so the id is removed even if saving throws or the coroutine is
        // cancelled.
        downloadingMessageIds = downloadingMessageIds - message.id
    }
}
