/*
 * Applies a typing indicator from a user, skipping nicknames that normalize to empty.
 */
package com.meltanex.app.ui.viewmodel

internal suspend fun ChatViewModel.setTypingStateAction(from: String, isTyping: Boolean) {
    val sender = normalizeNickname(from)
    if (sender.isEmpty()) return

    if (isTyping) {
        // Typing marks the chat online, but stopping typing leaves the online flag unchanged.
        repo.setChatOnlineByNickname(sender, true)
    }

    setIncomingTypingState(sender, isTyping)
}
