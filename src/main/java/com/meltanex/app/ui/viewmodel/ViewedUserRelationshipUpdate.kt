/*
 * Applies a relationship response to the active chat, the viewed-user panel, or both, by comparing
 * its nickname with the pending and current nicknames.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.model.UserRelationship

internal fun ChatViewModel.viewedUserRelationshipUpdate(
    status: String,
    relationship: UserRelationship?,
    errorCode: String?
) {
    if (status != "success" || relationship == null) {
        // A failed background active-chat lookup with no viewed-user request or save under way
        // only clears the lookup and placeholder, without showing an error.
        if (
            pendingActiveChatRelationshipNickname != null
            && pendingViewedUserRelationshipNickname == null
            && viewedUserRelationshipState != "saving"
        ) {
            pendingActiveChatRelationshipNickname = null
            setActiveChatInputDisabledPlaceholder(null)
            return
        }
        pendingViewedUserRelationshipNickname = null
        viewedUserRelationshipState = if (errorCode == "unauthorized") "unauthorized" else "error"
        showViewedUserError(userRelationshipErrorMessage(errorCode))
        pendingViewedUserActionMessage = null
        return
    }
    // Example: a response for "alice" applies when the active chat's nickname is "alice", even
    // with nothing pending.
    val isActiveChatRelationship = pendingActiveChatRelationshipNickname == relationship.nickname ||
        (getChat(activeChatId ?: "")?.nickname == relationship.nickname)
    // While a save is in progress, any successful response counts as the viewed user's, whatever
    // its nickname.
    val isViewedUserRelationship = pendingViewedUserRelationshipNickname == relationship.nickname ||
        viewedUserRelationship?.nickname == relationship.nickname ||
        viewedUserRelationshipState == "saving"
    if (isActiveChatRelationship) {
        applyActiveChatRelationship(relationship)
    }
    if (isViewedUserRelationship) {
        pendingViewedUserRelationshipNickname = null
        viewedUserRelationship = relationship
        viewedUserRelationshipState = "success"
        synchronizeRelationshipListWithRelationship(relationship)
        // A queued action message is shown once, and only after a successful response.
        pendingViewedUserActionMessage?.let { showViewedUserInfo(it) }
        pendingViewedUserActionMessage = null
    }
}
