/*
 * Passes an incoming server image straight to handleIncomingImage.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.IncomingServerImage

internal suspend fun ChatViewModel.forwardIncomingImage(image: IncomingServerImage) {
    handleIncomingImage(image)
}
