/*
 * Handles incoming server images in list order, each one finishing before the next starts.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.IncomingServerImage

internal suspend fun ChatViewModel.handleIncomingImages(images: List<IncomingServerImage>) {
    images.forEach { image ->
        handleIncomingImage(image)
    }
}
