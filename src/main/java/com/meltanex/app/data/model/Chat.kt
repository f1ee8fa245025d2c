package com.meltanex.app.data.model

/**
 * Chat model.
 *
 * Channel nicknames are prefixed with `&`.
 */
data class Chat(
    val id: String,
    val nickname: String,
    val lastMessage: String,
    val isOnline: Boolean,
    val hasUnread: Boolean,
    val lastMessageSentAt: Long = 0,
) {
    /** True when this chat represents a channel (prefix `&`). */
    val isChannel: Boolean
        get() = nickname.startsWith("&")
}
