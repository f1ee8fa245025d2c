/*
 * Outcome of a chat file download: saved location, cancel or failure.
 */
package com.meltanex.app.ui.viewmodel

sealed interface MessageFileDownloadResult {
    data class Success(val localPath: String) : MessageFileDownloadResult
    data object Cancelled : MessageFileDownloadResult
    data object Error : MessageFileDownloadResult
}
