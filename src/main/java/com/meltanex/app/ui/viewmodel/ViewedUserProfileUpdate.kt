/*
 * Routes a profile response to a pending verification lookup, to the open profile request, or to
 * both, matching on the normalized nickname. Verification statuses are refreshed on every exit
 * path.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.model.UserProfile

internal suspend fun ChatViewModel.viewedUserProfileUpdate(
    profile: UserProfile?,
    responseNickname: String?,
    status: String,
    errorCode: String?
) {
    // The profile's nickname wins; otherwise the response nickname is used, and an empty key
    // results if both are missing.
    val nicknameKey = profile?.nickname
        ?: responseNickname.orEmpty()
    val normalizedNicknameKey = normalizeNickname(nicknameKey)
    val currentProfileRequestNickname = pendingViewedUserProfileNickname
    // A response without a nickname is matched to the oldest pending verification request
    var verificationNicknameKey: String? = null
    when {
        normalizedNicknameKey in pendingUserVerificationNicknames -> {
            verificationNicknameKey = normalizedNicknameKey
        }
        // This applies only when no profile request is outstanding; otherwise a nameless reply
        // belongs to that request.
        normalizedNicknameKey.isEmpty() && currentProfileRequestNickname == null -> {
            verificationNicknameKey = pendingUserVerificationNicknames.firstOrNull()
        }
    }
    verificationNicknameKey?.let { key ->
        pendingUserVerificationNicknames = pendingUserVerificationNicknames - key
        // On failure the nickname is still recorded as known, but an empty key never is.
        if (status != "success" && key.isNotEmpty()) {
            knownUserVerificationNicknames = knownUserVerificationNicknames + key
        }
    }
    // Example: with "alice" pending, a response for "alice" or one with no nickname matches, but
    // one for "bob" does not.
    val isCurrentProfileRequest = currentProfileRequestNickname != null && (
        normalizedNicknameKey.isEmpty() || normalizedNicknameKey == currentProfileRequestNickname
    )
    if (status != "success" || profile == null) {
        if (isCurrentProfileRequest) {
            pendingViewedUserProfileNickname = null
            setViewedUserProfileState(if (errorCode == "unauthorized") "unauthorized" else "error")
            showViewedUserError(userProfileErrorMessage(errorCode))
        }
        refreshChatUserVerificationStatuses()
        return
    }
    // Verification is cached from any successful profile, even one that answers no request.
    rememberVerifiedUser(profile.nickname, profile.isVerified)
    if (isCurrentProfileRequest) {
        pendingViewedUserProfileNickname = null
        setViewedUserProfile(profile)
        setViewedUserProfileState("success")
    }
    refreshChatUserVerificationStatuses()
}
