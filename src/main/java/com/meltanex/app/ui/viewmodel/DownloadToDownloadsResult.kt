/*
 * Outcome of saving into Downloads; Success holds a content URI string or file path.
 */
package com.meltanex.app.ui.viewmodel

sealed interface DownloadToDownloadsResult {
    data class Success(val localPath: String) : DownloadToDownloadsResult
    data object Cancelled : DownloadToDownloadsResult
    data object Error : DownloadToDownloadsResult
    data object Missing : DownloadToDownloadsResult
}
