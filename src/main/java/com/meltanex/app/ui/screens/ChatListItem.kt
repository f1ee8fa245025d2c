package com.meltanex.app.ui.screens

import com.meltanex.app.data.model.Chat
import com.meltanex.app.data.model.SecretChat

/**
 * Wraps normal and secret chats in one sealed type, so a single list can hold both and read each
 * one's last sent time.
 */
sealed class ChatListItem {
    abstract val lastMessageSentAt: Long

    data class Normal(val chat: Chat) : ChatListItem() {
        /**
         * This value is read from the chat once, when the item is built.
         */
        override val lastMessageSentAt: Long = chat.lastMessageSentAt
    }

    data class Secret(val chat: SecretChat) : ChatListItem() {
        override val lastMessageSentAt: Long = chat.lastMessageSentAt
    }
}
