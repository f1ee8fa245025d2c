/*
 * Plain value describing a secret chat and its peer, with no logic of its own.
 */
package com.meltanex.app.data.network

/**
 * Only secretChatId and status are required; every peer, closure and timestamp field may be null.
 */
data class SecretChatInfo(
    val secretChatId: String,
    val status: String,
    val peerNickname: String?,
    val peerDeviceId: String?,
    val peerIdentityKeyPublic: String?,
    val peerPreKeyBundleJson: String?,
    val closedByNickname: String?,
    val closedAt: Long?,
    val systemEvent: String?,
    val createdAt: Long?,
    val updatedAt: Long?,
)
