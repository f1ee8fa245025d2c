/*
 * Room row for one secret-chat message stored per local account, keyed by owner nickname plus id
 * and indexed on owner, chat and sentAt for per-chat reads.
 */
package com.meltanex.app.data.local

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "secret_messages",
    primaryKeys = ["ownerNickname", "id"],
    indices = [Index("ownerNickname", "secretChatId", "sentAt")]
)
data class SecretMessageEntity(
    val id: String,
    val ownerNickname: String,
    val secretChatId: String,
    val clientMessageId: String?,
    val serverSecretMessageId: String?,
    val encryptedText: String,
    val isMine: Boolean,
    val sentAt: Long,
    val serverReceivedAt: Long?,
    val expiresAt: Long?,
    val status: String,
)
