/*
 * One message in a secret chat, tied to it by secretChatId.
 */
package com.meltanex.app.data.model

/**
 * Server-side ids and times may be null.
 */
data class SecretMessage(
    val id: String,
    val secretChatId: String,
    val clientMessageId: String?,
    val serverSecretMessageId: String?,
    val text: String,
    val isMine: Boolean,
    val sentAt: Long,
    val serverReceivedAt: Long?,
    val expiresAt: Long?,
    val status: String
)
