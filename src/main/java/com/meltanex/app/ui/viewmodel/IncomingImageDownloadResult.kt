/*
 * Outcome of fetchIncomingImage: saved path, expired link (410), gone image (404), other failure.
 */
package com.meltanex.app.ui.viewmodel

sealed interface IncomingImageDownloadResult {
    data class Available(val localPath: String) : IncomingImageDownloadResult
    data object Expired : IncomingImageDownloadResult
    data object Missing : IncomingImageDownloadResult
    data object Error : IncomingImageDownloadResult
}
