/*
 * Passes an image download URL refresh result straight to ChatViewModel's
 * handleImageDownloadUrlRefreshResult, with arguments unchanged and in order.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.IncomingServerImage

internal suspend fun ChatViewModel.forwardImageDownloadUrlRefreshResult(
    status: String,
    errorCode: String?,
    serverImageId: String?,
    image: IncomingServerImage?,
) {
    handleImageDownloadUrlRefreshResult(
        status,
        errorCode,
        serverImageId,
        image,
    )
}
