/*
 * Plain value for a secret chat's closure; only secretChatId and status are non-null.
 */
package com.meltanex.app.data.network

data class SecretChatClosureInfo(
    val secretChatId: String,
    val status: String,
    val closedByNickname: String?,
    val closedAt: Long?,
    val systemEvent: String?,
    val createdAt: Long?,
    val expiresAt: Long?,
)
