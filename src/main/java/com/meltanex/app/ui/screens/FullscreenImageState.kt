/*
 * Pairs an untyped image model with an optional file name for fullscreen display.
 */
package com.meltanex.app.ui.screens

internal data class FullscreenImageState(
    val imageModel: Any,
    val fileName: String?
)
