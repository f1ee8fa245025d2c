/*
 * Plain value for a secret chat request; only requesterDeviceId and expiresAt may be null.
 */
package com.meltanex.app.data.network

data class SecretChatRequestInfo(
    val requestId: String,
    val requesterNickname: String,
    val requesterDeviceId: String?,
    val targetNickname: String,
    val status: String,
    val createdAt: Long,
    val expiresAt: Long?,
)
