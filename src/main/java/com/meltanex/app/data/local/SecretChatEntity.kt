/*
 * Room entity holding one secret chat as seen by one local owner, with the peer's key material,
 * status, closing details and timestamps.
 */
package com.meltanex.app.data.local

import androidx.room.Entity

/**
 * The composite key lets the same secretChatId exist once for each ownerNickname.
 */
@Entity(
    tableName = "secret_chats",
    primaryKeys = ["ownerNickname", "secretChatId"],
)
data class SecretChatEntity(
    val id: String,
    val ownerNickname: String,
    val secretChatId: String,
    val peerNickname: String,
    val peerDeviceId: String?,
    val peerIdentityKeyPublic: String?,
    val peerPreKeyBundleJson: String?,
    val status: String,
    val securityCode: String?,
    val hasLocalSession: Boolean,
    val hasUnread: Boolean,
    val closedByNickname: String?,
    val closedAt: Long?,
    val createdAt: Long,
    val updatedAt: Long,
)
