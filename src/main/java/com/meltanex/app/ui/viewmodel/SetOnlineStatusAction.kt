/*
 * Updates one user's presence: it assigns a changed copy of the online-user set, clears their
 * typing indicator when they go offline, and syncs the chat's online flag.
 */
package com.meltanex.app.ui.viewmodel

internal suspend fun ChatViewModel.setOnlineStatusAction(nickname: String, isOnline: Boolean) {
    val value = normalizeNickname(nickname)

    val updated = onlineUsers.toMutableSet()
    if (isOnline) {
        updated.add(value)
    } else {
        updated.remove(value)
    }
    onlineUsers = updated

    if (!isOnline) {
        setIncomingTypingState(value, false)
    }

    repo.setChatOnlineByNickname(value, isOnline)
}
