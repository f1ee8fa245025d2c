package com.meltanex.app.data.network

import com.meltanex.app.data.model.ChannelPost
import com.meltanex.app.data.model.ChannelProfile
import com.meltanex.app.data.model.ProfileSettings
import com.meltanex.app.data.model.UserProfile
import com.meltanex.app.data.model.UserRelationship
import com.meltanex.app.data.model.UserRelationshipListItem
import com.meltanex.app.data.model.UserSearchResult
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

sealed interface ConnectionState {
    data object Idle : ConnectionState
    data object Connecting : ConnectionState
    /**
     * preAuthenticated is carried on Connected so observers can tell the two kinds of connection
     * apart without a separate state.
     */
    data class Connected(val preAuthenticated: Boolean) : ConnectionState
    data class Error(val message: String) : ConnectionState
    data object Disconnected : ConnectionState
}

data class DirectoryMatch(
    val username: String,
    val displayName: String?,
    val serverUrl: String,
    val identityPublicKey: String
)

data class DeleteAccountResult(
    val success: Boolean,
    val deleted: Boolean = false,
    val error: String? = null,
    val retryAfterSeconds: Int? = null,
    val nextAllowedAt: Long? = null
)

data class InviteInfo(
    val code: String,
    val isValid: Boolean,
    val inviterNickname: String?,
    val createdAt: Long?,
    val remainingUses: Int?,
    val expiresAt: Long?,
    val eligibleAt: Long?,
    val cooldownReason: String?
)

data class AuthContext(
    val userId: String?,
    val sessionToken: String,
    val sessionExpiresAt: Long?
)

data class IncomingPlaintextMessage(
    val userId: String,
    val nickname: String?,
    val messageId: String,
    val chatId: String,
    val chatName: String?,
    val chatType: String,
    val memberIds: List<String>,
    val text: String,
    val createdAt: Long?,
    val senderPreKeyPublic: String?,
    val groupEventType: String?,
    val kickedUserId: String?
)

data class IncomingServerImage(
    val chatId: String,
    val chatName: String?,
    val serverImageId: String,
    val senderUserId: String,
    val nickname: String?,
    val isSelf: Boolean,
    val clientMessageId: String,
    val sealedKeyForSelf: String,
    val sealedKeyForRecipient: String?,
    val metadataCiphertextForSelf: String,
    val metadataCiphertextForRecipient: String?,
    val metadataNonce: String,
    val metadataSenderPreKeyPublic: String?,
    val contentBlobId: String,
    val contentFileId: String?,
    val contentSizeBytes: Long,
    val contentDownloadUrl: String?,
    val contentDownloadUrlExpiresAt: Long?,
    val createdAt: Long?
)

data class ImageAckResult(
    val clientMessageId: String,
    val status: String,
    val serverImageId: String?,
    val serverReceivedAt: Long?,
    val errorCode: String?
)

data class IncomingServerFileLink(
    val chatId: String,
    val chatName: String?,
    val serverFileLinkId: String,
    val senderUserId: String,
    val nickname: String?,
    val isSelf: Boolean,
    val clientMessageId: String,
    val sealedKeyForSelf: String,
    val sealedKeyForRecipient: String?,
    val metadataCiphertextForSelf: String,
    val metadataCiphertextForRecipient: String?,
    val metadataNonce: String,
    val metadataSenderPreKeyPublic: String?,
    val contentBlobId: String,
    val contentFileId: String?,
    val contentSizeBytes: Long,
    val contentDownloadUrl: String?,
    val contentDownloadUrlExpiresAt: Long?,
    val createdAt: Long?
)

data class FileLinkAckResult(
    val clientMessageId: String,
    val status: String,
    val serverFileLinkId: String?,
    val serverReceivedAt: Long?,
    val downloadPath: String?,
    val errorCode: String?
)

data class IncomingGroupSessionKey(
    val chatId: String,
    val fromUserId: String,
    val nickname: String?,
    val wrappedKey: String,
    val keyId: Long,
    val chainPosition: Long,
    val sourceMessageId: String,
    val createdAt: Long?
)

data class IncomingFriendRequest(
    val fromUserId: String,
    val nickname: String?,
    val identityKey: String
)

/**
 * Turns server JSON replies into typed callbacks, one handler per reply kind. Most handlers ignore
 * a reply with an empty or missing status, and every empty optional string becomes null.
 * onServerFeatureStatus defaults to a no-op, so callers may leave it out.
 */
class WebSocketClient(
    private val scope: CoroutineScope,
    private val onState: (ConnectionState) -> Unit,
    private val onMessage: (IncomingPlaintextMessage) -> Unit,
    private val onGroupSessionKey: (IncomingGroupSessionKey) -> Unit,
    private val onFriendRequest: (IncomingFriendRequest) -> Unit,
    private val onProfileRefresh: () -> Unit,
    private val onRelationshipRefresh: () -> Unit,
    private val onDirectoryLookupComplete: (String, List<DirectoryMatch>) -> Unit,
    private val onSessionRegistered: (String, String?, String, Long?, Long?) -> Unit,
    private val onDeleteAccountResult: (Boolean, Boolean, String?, Int?, Long?) -> Unit,
    private val onSearchResult: (String, List<UserSearchResult>) -> Unit,
    private val onChannelProfileResult: (String, String?, ChannelProfile?) -> Unit,
    private val onChannelPostsResult: (String, String?, String?, List<ChannelPost>, Boolean, String?) -> Unit,
    private val onSubscribedChannelsResult: (String, String?, List<ChannelProfile>, Boolean, Int?) -> Unit,
    private val onChannelSubscriptionResult: (String, String?, ChannelProfile?) -> Unit,
    private val onChannelMuteResult: (String, String?, ChannelProfile?) -> Unit,
    private val onChannelReportResult: (String, String?, String?, Int?, Long?) -> Unit,
    private val onProfileSettingsResult: (String, String?, ProfileSettings) -> Unit,
    private val onUserProfileResult: (String, String?, String?, UserProfile) -> Unit,
    private val onUserRelationshipResult: (String, String?, UserRelationship) -> Unit,
    private val onUserRelationshipListResult: (String, String?, String?, List<UserRelationshipListItem>, Boolean, Int?, Int?) -> Unit,
    private val onInviteInfoResult: (String, String?, InviteInfo) -> Unit,
    private val onAuthContextResult: (String, String?, AuthContext?) -> Unit,
    private val onMyFilesResult: (String, String?, List<StoredFile>) -> Unit,
    private val onFileUploadResult: (String, String?, StoredFile?, String?) -> Unit,
    private val onFileDeleteResult: (String, Int?, String?) -> Unit,
    private val onImageAck: (ImageAckResult) -> Unit,
    private val onImageNew: (IncomingServerImage) -> Unit,
    private val onUndeliveredImages: (List<IncomingServerImage>) -> Unit,
    private val onImageDownloadUrlRefreshResult: (String, String?, String?, IncomingServerImage?) -> Unit,
    private val onFileLinkAck: (FileLinkAckResult) -> Unit,
    private val onFileLinkNew: (IncomingServerFileLink) -> Unit,
    private val onUndeliveredFileLinks: (List<IncomingServerFileLink>) -> Unit,
    private val onServerFeatureStatus: (Boolean, Boolean?, Boolean?) -> Unit = { _, _, _ -> }
) {

    // The invite callback fires only when a status is present. The InviteInfo is built from the
    // same top-level object, not from a nested one.
    private fun handleInviteInfoResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isNotEmpty()) {
            onInviteInfoResult(status, json.optString("errorCode").takeIf { it.isNotEmpty() }, json.toInviteInfo())
        }
    }

    private fun handleMyFilesResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onMyFilesResult(status, json.optString("errorCode").takeIf { it.isNotEmpty() }, json.optFiles())
    }

    private fun handleFileUploadResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        // The file is null when the "file" object is absent. clientFileId lets the caller match
        // the reply to its upload, and it is null when empty.
        onFileUploadResult(
            status,
            json.optString("clientFileId").takeIf { it.isNotEmpty() },
            json.optJSONObject("file")?.toStoredFile(),
            json.optString("errorCode").takeIf { it.isNotEmpty() }
        )
    }

    private fun handleFileDeleteResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        // optInt yields 0 when deletedCount is absent or unparsable, and 0 passes the filter. A
        // missing count therefore looks like zero deletions, and only a negative value becomes
        // null.
        onFileDeleteResult(
            status,
            json.optInt("deletedCount").takeIf { it >= 0 },
            json.optString("errorCode").takeIf { it.isNotEmpty() }
        )
    }

    private fun handleImageAck(json: JSONObject) {
        val clientMessageId = json.optString("clientMessageId")
        val status = json.optString("status")
        // An ack needs both an id and a status to be matched to a pending send, so one lacking
        // either is dropped without a callback.
        if (clientMessageId.isEmpty() || status.isEmpty()) return
        // serverReceivedAt is 0 when absent, and anything not above 0 is mapped to null. The same
        // holds for the file-link ack.
        onImageAck(
            ImageAckResult(
                clientMessageId = clientMessageId,
                status = status,
                serverImageId = json.optString("serverImageId").takeIf { it.isNotEmpty() },
                serverReceivedAt = json.optLong("serverReceivedAt").takeIf { it > 0 },
                errorCode = json.optString("errorCode").takeIf { it.isNotEmpty() }
            )
        )
    }

    private fun handleImageNew(json: JSONObject) {
        json.toIncomingServerImage()?.let(onImageNew)
    }

    private fun handleUndeliveredImages(json: JSONObject) {
        // A missing "images" array is treated as empty, so onUndeliveredImages still fires with an
        // empty list. Elements that are not objects, or that toIncomingServerImage rejects, are
        // skipped rather than failing the batch.
        val array = json.optJSONArray("images") ?: JSONArray()
        val images = buildList {
            for (index in 0 until array.length()) {
                val imageJson = array.optJSONObject(index) ?: continue
                imageJson.toIncomingServerImage()?.let(::add)
            }
        }
        onUndeliveredImages(images)
    }

    private fun handleImageDownloadUrlRefreshResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        // The image is parsed from the nested "image" object. It is null when that object is
        // missing or fails toIncomingServerImage, even when the status is present.
        onImageDownloadUrlRefreshResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optString("serverImageId").takeIf { it.isNotEmpty() },
            json.optJSONObject("image")?.toIncomingServerImage()
        )
    }

    private fun handleFileLinkAck(json: JSONObject) {
        val clientMessageId = json.optString("clientMessageId")
        val status = json.optString("status")
        if (clientMessageId.isEmpty() || status.isEmpty()) return
        onFileLinkAck(
            FileLinkAckResult(
                clientMessageId = clientMessageId,
                status = status,
                serverFileLinkId = json.optString("serverFileLinkId").takeIf { it.isNotEmpty() },
                serverReceivedAt = json.optLong("serverReceivedAt").takeIf { it > 0 },
                downloadPath = json.optString("downloadPath").takeIf { it.isNotEmpty() },
                errorCode = json.optString("errorCode").takeIf { it.isNotEmpty() }
            )
        )
    }

    private fun handleFileLinkNew(json: JSONObject) {
        json.toIncomingServerFileLink()?.let(onFileLinkNew)
    }

    private fun handleUndeliveredFileLinks(json: JSONObject) {
        // Same rules as undelivered images: a missing "links" array still yields a callback with
        // an empty list, and invalid entries are dropped one by one.
        val array = json.optJSONArray("links") ?: JSONArray()
        val links = buildList {
            for (index in 0 until array.length()) {
                val linkJson = array.optJSONObject(index) ?: continue
                linkJson.toIncomingServerFileLink()?.let(::add)
            }
        }
        onUndeliveredFileLinks(links)
    }


    private fun handleSearchUsersResult(json: JSONObject) {
        // Unlike the other result handlers, a missing status here is read as "success" rather than
        // dropping the message. A reply that carries only arrays still produces a callback.
        val status = json.optString("status").ifEmpty { "success" }
        val usersArray = json.optJSONArray("users")
        val results = mutableListOf<UserSearchResult>()
        // Users come first and channels after, so callers see all user matches ahead of channel
        // matches. A user entry takes its username from the "nickname" field. Entries that are not
        // objects, or that have an empty nickname, are skipped.
        if (usersArray != null) {
            for (index in 0 until usersArray.length()) {
                val item = usersArray.optJSONObject(index)
                val username = item?.optString("nickname").orEmpty()
                if (username.isNotEmpty()) {
                    results += UserSearchResult(
                        username = username,
                        bio = item?.optString("bio").orEmpty(),
                        isVerified = item?.optBoolean("isVerified") == true
                    )
                }
            }
        }
        val channelsArray = json.optJSONArray("channels")
        if (channelsArray != null) {
            for (index in 0 until channelsArray.length()) {
                val item = channelsArray.optJSONObject(index) ?: continue
                val handle = item.optString("handle")
                if (handle.isNotEmpty()) {
                    // Channel results reuse UserSearchResult with type "channel". The handle goes
                    // into username and bio stays empty, so consumers must check the type before
                    // reading the channel fields.
                    results += UserSearchResult(
                        username = handle,
                        bio = "",
                        type = "channel",
                        channelTitle = item.optString("title"),
                        channelDescription = item.optString("description"),
                        isVerified = item.optBoolean("isVerified"),
                        isOfficial = item.optBoolean("isOfficial")
                    )
                }
            }
        }
        onSearchResult(status, results)
    }

    private fun handleChannelProfileResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onChannelProfileResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optJSONObject("channel")?.toChannelProfile()
        )
    }

    private fun handleChannelPostsResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        // Android's org.json optString turns a JSON null into the text "null", so nextBeforePostId
        // drops that as well as an empty string. Either way the cursor reaches the callback as
        // null. hasMore falls back to false when the field is absent.
        onChannelPostsResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optString("channel").takeIf { it.isNotEmpty() },
            json.optChannelPosts(),
            json.optBoolean("hasMore"),
            json.optString("nextBeforePostId").takeIf { it.isNotEmpty() && it != "null" }
        )
    }

    private fun handleSubscribedChannelsResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        // nextOffset stays null when absent rather than defaulting to 0. hasMore is false when
        // missing.
        onSubscribedChannelsResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optChannels(),
            json.optBoolean("hasMore"),
            json.optNullableInt("nextOffset")
        )
    }

    private fun handleChannelSubscriptionResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onChannelSubscriptionResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optJSONObject("channel")?.toChannelProfile()
        )
    }

    private fun handleChannelMuteResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onChannelMuteResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optJSONObject("channel")?.toChannelProfile()
        )
    }

    private fun handleChannelReportResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        // retryAfterSeconds and nextAllowedAt are null unless positive, so a 0 or absent field
        // means no cooldown was given.
        onChannelReportResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optString("channel").takeIf { it.isNotEmpty() },
            json.optInt("retryAfterSeconds").takeIf { it > 0 },
            json.optLong("nextAllowedAt").takeIf { it > 0L }
        )
    }

    private fun handleProfileSettingsResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onProfileSettingsResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.toProfileSettings()
        )
    }

    private fun handleUserProfileResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        // The nickname is passed separately from the parsed UserProfile and is null when empty.
        onUserProfileResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optString("nickname").takeIf { it.isNotEmpty() },
            json.toUserProfile()
        )
    }

    private fun handleUserRelationshipResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onUserRelationshipResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.toUserRelationship()
        )
    }

    private fun handleUserRelationshipListResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        // retryAfterSeconds is null unless positive. relationshipType and errorCode are null when
        // empty.
        onUserRelationshipListResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optString("relationshipType").takeIf { it.isNotEmpty() },
            json.optUserRelationshipListItems(),
            json.optBoolean("hasMore"),
            json.optNullableInt("nextOffset"),
            json.optInt("retryAfterSeconds").takeIf { it > 0 }
        )
    }

}
