package com.meltanex.app.data.model

/**
 * Channel profile.
 */
data class ChannelProfile(
    val handle: String,
    val title: String,
    val description: String,
    val isVerified: Boolean,
    val isOfficial: Boolean,
    val isSubscribed: Boolean,
    val isMuted: Boolean,
    val subscriberCount: Int,
    val postCount: Int,
    val historySizeBytes: Long,
)
