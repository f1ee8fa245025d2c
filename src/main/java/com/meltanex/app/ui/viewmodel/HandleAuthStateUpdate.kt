/*
 * Applies the server's reply to a login attempt to the view model. On success it stores the chat
 * capabilities, the media token and the profile built from the reply. It then replays work that
 * was waiting for login: the relationship lookup, invite info, online users, subscribed channels,
 * the push token, storage listings and secret chats. On any other status it disables those
 * features, logs the error and clears media auth.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.model.ProfileSettings
import com.meltanex.app.data.network.InviteInfo

internal suspend fun ChatViewModel.handleAuthStateUpdate(
    status: String,
    hasNormalChatHistory: Boolean,
    hasSecretChats: Boolean,
    mediaToken: String?,
    mediaTokenExpiresAt: Long?,
    latestAppVersion: String?,
    bio: String?,
    searchVisibility: String?,
    isVerified: Boolean,
    isBanned: Boolean,
    bannedUntil: Long?,
    banReason: String?,
    months: Int?,
    inviteInfo: InviteInfo?
) {
    setAuthState(status)
    // The in-flight flag is cleared on both outcomes, so a failed attempt never blocks the next
    // one.
    authRequestInFlight = false
    if (status == "success") {
        normalChatHistoryEnabled = hasNormalChatHistory
        secretChatsCapabilityEnabled = hasSecretChats
        mediaAuthToken = mediaToken
        mediaAuthExpiresAt = mediaTokenExpiresAt
        updateLatestAppVersion(latestAppVersion)
        setMyProfileSettings(
            ProfileSettings(
                nickname = currentNickname,
                bio = bio.orEmpty(),
                searchVisibility = normalizeSearchVisibility(searchVisibility),
                isVerified = isVerified,
                isBanned = isBanned,
                bannedUntil = bannedUntil,
                banReason = banReason.orEmpty()
            )
        )
        rememberVerifiedUser(currentNickname, isVerified)
        // The profile state becomes success only when a profile request was waiting or settings
        // are already held.
        if (pendingMyProfileRequest || myProfileSettings != null) {
            setMyProfileState("success")
        }
        pendingActiveChatRelationshipNickname?.let { nickname ->
            socket?.requestUserRelationship(nickname)
        }
        months?.let(::setAutoDeleteMonths)
        inviteInfo?.let {
            updateInviteInfo(it)
            pendingInviteInfoRequest = false
        }
        socket?.requestOnlineUsersSnapshot()
        refreshChatUserVerificationStatuses()
        resumePendingIncomingImageDownloads()
        // The channel offset is reset to zero before asking for the first page of 50, so paging
        // restarts after each login.
        pendingSubscribedChannelsOffset = 0
        socket?.requestSubscribedChannels(offset = 0, limit = 50)
        registerPushTokenIfPossible()
        // Storage files load only if a request was waiting and currentMediaAuthToken returns a
        // token; otherwise nothing is requested here.
        if (pendingStorageFilesRequest) {
            currentMediaAuthToken()?.let { token ->
                loadStorageFiles(token)
            }
        }
        pendingStorageShareLinksFileId?.let { fileId ->
            currentMediaAuthToken()?.let { token ->
                loadStoragePublicLinks(token, fileId)
            }
        }
        prepareSecretChatsAfterAuth()
    } else {
        // On failure both capability flags drop to false and the media auth is cleared, so values
        // from an earlier session are not reused.
        normalChatHistoryEnabled = false
        secretChatsCapabilityEnabled = false
        setSecretChatsState("unavailable")
        appendDevLog("auth", authErrorLogMessage(status))
        updateLatestAppVersion(null)
        // A waiting profile request ends in error; with nothing waiting, the profile state returns
        // to idle.
        setMyProfileState(if (pendingMyProfileRequest) "error" else "idle")
        clearMediaAuth()
    }
}
