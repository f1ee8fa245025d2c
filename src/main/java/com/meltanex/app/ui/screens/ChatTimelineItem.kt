/*
 * Merges messages and secret-request bubbles into one timeline type, where each item carries a
 * prefixed id and a timestamp.
 */
package com.meltanex.app.ui.screens

import com.meltanex.app.data.model.Message

internal sealed interface ChatTimelineItem {
    val id: String
    val timestamp: Long

    data class MessageItem(val message: Message) : ChatTimelineItem {
        override val id: String = "message_${message.id}"
        override val timestamp: Long = message.sentAt
    }

    data class SecretRequestItem(val bubble: SecretRequestBubbleModel) : ChatTimelineItem {
        /**
         * isIncoming is part of the id, so one request shown as both incoming and outgoing gets
         * two distinct ids. The prefixes keep request ids from colliding with message ids.
         */
        override val id: String = "secret_request_${bubble.isIncoming}_${bubble.request.requestId}"
        override val timestamp: Long = bubble.request.createdAt
    }
}
