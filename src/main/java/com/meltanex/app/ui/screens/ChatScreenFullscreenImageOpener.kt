/*
 * Sets the shared fullscreen image state to the given image model and optional description,
 * replacing any earlier value.
 */
package com.meltanex.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ChatScreenFullscreenImageOpener(
    private val fullscreenImage: MutableState<FullscreenImageState?>,
) : (Any, String?) -> Unit {
    override fun invoke(imageModel: Any, description: String?) {
        fullscreenImage.value = FullscreenImageState(imageModel, description)
    }
}
