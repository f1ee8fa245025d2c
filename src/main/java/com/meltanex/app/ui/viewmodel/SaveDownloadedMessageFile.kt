/*
 * Downloads a message's file and saves it through saveFileToDownloads. It returns true only when
 * the response succeeds, has a body, and the save reports Success.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.model.Message

internal fun ChatViewModel.saveDownloadedMessageFile(url: String, message: Message): Boolean {
    val request = authorizedDownloadRequest(url)
    // runCatching turns any network or write exception into false, so callers only get a plain
    // Boolean.
    return runCatching {
        downloadClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use false
            val body = response.body ?: return@use false
            body.byteStream().use { input ->
                saveFileToDownloads(
                    message.fileName ?: "file.bin",
                    message.mimeType ?: "application/octet-stream",
                    input
                ) is DownloadToDownloadsResult.Success
            }
        }
    }.getOrDefault(false)
}
