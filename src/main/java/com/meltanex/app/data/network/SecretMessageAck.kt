/*
 * Immutable record pairing a required status with eight nullable fields.
 */
package com.meltanex.app.data.network

/**
 * The generated equals compares all nine fields.
 */
data class SecretMessageAck(
    val status: String,
    val errorCode: String?,
    val deliveryStatus: String?,
    val secretChatId: String?,
    val clientMessageId: String?,
    val serverSecretMessageId: String?,
    val sentAt: Long?,
    val serverReceivedAt: Long?,
    val expiresAt: Long?
)
