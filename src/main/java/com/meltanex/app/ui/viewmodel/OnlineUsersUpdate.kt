/*
 * Rebuilds online-user state from a snapshot, then passes the raw, unnormalized list to the
 * repository.
 */
package com.meltanex.app.ui.viewmodel

internal suspend fun ChatViewModel.onlineUsersUpdate(users: List<String>) {
    onlineUsers = users
        .asSequence()
        .map { normalizeNickname(it) }
        .filter { it.isNotEmpty() }
        .toSet()
    // Must follow the reassignment so that users who went offline lose their typing indicator.
    typingNicknames = typingNicknames.filter { it in onlineUsers }.toSet()
    repo.applyOnlineUsersSnapshot(users)
    refreshChatUserVerificationStatuses()
}
