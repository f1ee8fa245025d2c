package com.meltanex.app.ui.screens

/**
 * Pairs a timeline item id with a flag for whether it is mine.
 */
internal data class ChatAppendedTimelineItem(
    val id: String,
    val isMine: Boolean,
)
