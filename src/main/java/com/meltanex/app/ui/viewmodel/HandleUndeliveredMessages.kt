package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.IncomingServerMessage

/** Stores undelivered messages, refreshes peer typing/presence and unread state, then confirms receipt to the server. */
internal suspend fun ChatViewModel.handleUndeliveredMessages(messages: List<IncomingServerMessage>) {
    // Saved before the loop and before confirming receipt, so the server only hears about messages
    // already stored.
    repo.saveUndeliveredMessages(messages)
    for (incoming in messages) {
        val peer = normalizeNickname(incoming.from)
        // A received message ends that sender's typing indicator.
        setIncomingTypingState(peer, typing = false)
        if (peer in onlineUsers) {
            repo.setChatOnlineByNickname(peer, true)
        }
        val chatId = repo.getOrCreateChatId(incoming.from)
        clearUnreadIfChatIsOpen(chatId)
    }
    socket?.confirmUndeliveredMessagesReceived(messages.map { it.serverMessageId })
}
