/*
 * Applies a socket status string to ChatViewModel. On "connected" it resends each request recorded
 * in the pending fields, so data asked for while offline still arrives; on "connection_error" or
 * "disconnected" it runs the disconnect handler.
 */
package com.meltanex.app.ui.viewmodel

internal fun ChatViewModel.applySocketStatus(status: String) {
    connectionState = status
    if (status == "connected") {
        // Replay requests that were queued while the socket was down
        pendingSearchQuery?.takeIf { it.isNotBlank() }?.let { query ->
            socket?.searchUsers(query)
        }
        if (pendingInviteInfoRequest) {
            socket?.requestInviteInfo()
        }
        if (pendingMyProfileRequest) {
            socket?.requestProfileSettings()
        }
        // Replayed only when both the list type and the offset are recorded.
        if (pendingRelationshipListType != null && pendingRelationshipListOffset != null) {
            requestRelationshipListPage(
                pendingRelationshipListType ?: "",
                pendingRelationshipListOffset ?: 0,
            )
        }
        pendingViewedUserProfileNickname?.let { nickname ->
            socket?.requestUserProfile(nickname)
        }
        pendingViewedUserRelationshipNickname?.let { nickname ->
            socket?.requestUserRelationship(nickname)
        }
        pendingActiveChatRelationshipNickname?.let { nickname ->
            socket?.requestUserRelationship(nickname)
        }
        // The before-message id is passed unchecked, so a null value goes through as well.
        pendingChatHistoryNickname?.let { nickname ->
            socket?.requestChatHistory(nickname, pendingChatHistoryBeforeMessageId, ChatViewModel.CHAT_HISTORY_PAGE)
        }
        pendingViewedChannelHandle?.let { handle ->
            socket?.requestChannelProfile(handle)
        }
        pendingChannelPostsHandle?.let { handle ->
            socket?.requestChannelPosts(handle, limit = ChatViewModel.CHANNEL_PAGE)
        }
        // Subscribed channels use a fixed page size of 50 rather than a ChatViewModel constant.
        pendingSubscribedChannelsOffset?.let { offset ->
            socket?.requestSubscribedChannels(offset, 50)
        }
    }
    if (status == "connection_error" || status == "disconnected") {
        handleSocketDisconnected()
    }
    // Auth fails only if a login request was in flight or registration was loading; a connection
    // error in any other auth state leaves authState untouched.
    if (status == "connection_error" && (authRequestInFlight || authState == "register_loading")) {
        authState = "connection_error"
        appendDevLog("auth", "Нет соединения с сервером")
        authRequestInFlight = false
    }
}
