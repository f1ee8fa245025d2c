/*
 * Immutable state of one secret chat with a peer, including closure details, flags and timestamps.
 */
package com.meltanex.app.data.model

/**
 * Only lastMessageSentAt has a default, 0L.
 */
data class SecretChat(
    val secretChatId: String,
    val peerNickname: String,
    val peerDeviceId: String?,
    val status: String,
    val securityCode: String?,
    val hasLocalSession: Boolean,
    val hasUnread: Boolean,
    val closedByNickname: String?,
    val closedAt: Long?,
    val createdAt: Long,
    val updatedAt: Long,
    val lastMessageSentAt: Long = 0L
)
