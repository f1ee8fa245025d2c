package com.meltanex.app.data.model

/**
 * Channel post model.
 */
data class ChannelPost(
    val postId: String,
    val channel: String,
    val text: String,
    val createdAt: Long,
    val createdBy: String,
)
