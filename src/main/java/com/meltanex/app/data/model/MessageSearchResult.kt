/*
 * Flattened search hit that pairs one message's text and status with its chat's nickname.
 */
package com.meltanex.app.data.model

data class MessageSearchResult(
    val messageId: String,
    val chatId: String,
    val chatNickname: String,
    val text: String,
    val isMine: Boolean,
    val sentAt: Long,
    val status: String
)
