/*
 * Handles an incoming text message. It normalizes the sender, clears their typing indicator,
 * stores the message through the repository, updates the chat's online flag and unread state, and
 * shows a notification only while the app is in the background.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.notifications.GooseNotificationManager

internal suspend fun ChatViewModel.incomingMessageAction(
    from: String,
    text: String,
    serverMessageId: String,
    sentAt: Long,
    serverReceivedAt: Long,
    clientMessageId: String?
) {
    val sender = normalizeNickname(from)
    // A message that arrives ends the sender's typing indicator.
    setIncomingTypingState(sender, false)

    repo.receiveIncomingTextMessage(
        fromNickname = sender,
        text = text,
        serverMessageId = serverMessageId,
        sentAt = sentAt,
        serverReceivedAt = serverReceivedAt,
        clientMessageId = clientMessageId
    )

    if (onlineUsers.contains(sender)) repo.setChatOnlineByNickname(sender, true)

    val chatId = repo.getOrCreateChatId(sender)
    clearUnreadIfChatIsOpen(chatId)

    // The notification uses the raw `from` value, not the normalized nickname.
    if (!isAppInForeground) {
        GooseNotificationManager.showIncomingMessageNotification(
            context = appContext,
            senderNickname = from,
            messageText = text
        )
    }
}
