package com.meltanex.app.ui.screens

/**
 * Groups four layout measurements, so data class equality compares them all at once.
 */
internal data class ChatBottomLayoutSignature(
    val viewportHeightPx: Int,
    val totalItemsCount: Int,
    val lastItemSizePx: Int?,
    val afterContentPaddingPx: Int,
)
