/*
 * Immutable record holding ciphertext as a String alongside ids and Long timestamps.
 */
package com.meltanex.app.data.network

/**
 * Only four of the ten fields are nullable.
 */
data class SecretMessageEnvelope(
    val serverSecretMessageId: String,
    val secretChatId: String,
    val clientMessageId: String?,
    val ciphertext: String,
    val messageType: String,
    val fromDeviceId: String?,
    val toDeviceId: String?,
    val sentAt: Long,
    val serverReceivedAt: Long,
    val expiresAt: Long?
)
