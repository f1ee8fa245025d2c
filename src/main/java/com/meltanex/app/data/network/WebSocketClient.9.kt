package com.meltanex.app.data.network

import com.meltanex.app.data.model.ChannelPost
import com.meltanex.app.data.model.ChannelProfile
import com.meltanex.app.data.model.ProfileSettings
import com.meltanex.app.data.model.UserProfile
import com.meltanex.app.data.model.UserRelationship
import com.meltanex.app.data.model.UserRelationshipListItem
import org.json.JSONObject

class WebSocketClient {
    private companion object

    private data class PendingPayload(
        val payload: JSONObject,
        val requiresEncryptedTransport: Boolean
    )
    /**
     * Returns null unless both nickname and searchVisibility are non-empty; a missing bio or
     * banReason becomes an empty string and missing flags become false.
     */
    private fun JSONObject.toProfileSettings(): ProfileSettings? {
        /**
         * optString gives an empty string for a missing key, so ifEmpty turns absent and empty
         * into the same null.
         */
        val nickname = optString("nickname").ifEmpty { null } ?: return null
        val visibility = optString("searchVisibility").ifEmpty { null } ?: return null
        return ProfileSettings(
            nickname = nickname,
            bio = optString("bio"),
            searchVisibility = visibility,
            isVerified = optBoolean("isVerified"),
            isBanned = optBoolean("isBanned"),
            bannedUntil = optNullableLong("bannedUntil"),
            banReason = optString("banReason")
        )
    }

    /**
     * Only nickname is required; every other field falls back to its default.
     */
    private fun JSONObject.toUserProfile(): UserProfile? {
        val nickname = optString("nickname").ifEmpty { null } ?: return null
        return UserProfile(
            nickname = nickname,
            bio = optString("bio"),
            isVerified = optBoolean("isVerified"),
            isBanned = optBoolean("isBanned"),
            bannedUntil = optNullableLong("bannedUntil"),
            banReason = optString("banReason")
        )
    }

    private fun JSONObject.toUserRelationship(): UserRelationship? {
        val nickname = optString("nickname").ifEmpty { null } ?: return null
        // optBoolean reads a missing key as false, so presence is checked first; otherwise an
        // absent flag would pass as a real "not muted" or "not blocked".
        if (!has("isMuted") || !has("isBlocked") || !has("isBlockedByTarget") || !has("hasBlockingRelation")) {
            return null
        }
        return UserRelationship(
            nickname = nickname,
            isMuted = optBoolean("isMuted"),
            isBlocked = optBoolean("isBlocked"),
            isBlockedByTarget = optBoolean("isBlockedByTarget"),
            hasBlockingRelation = optBoolean("hasBlockingRelation")
        )
    }

    private fun JSONObject.optUserRelationshipListItems(): List<UserRelationshipListItem> {
        val usersArray = optJSONArray("users") ?: return emptyList()
        // optJSONObject yields null for non-object elements; those and entries failing validation
        // are dropped, so the result can be shorter than the array, and it is empty when "users"
        // is missing.
        return List(usersArray.length()) { index -> usersArray.optJSONObject(index) }
            .mapNotNull { it?.toUserRelationshipListItem() }
    }

    private fun JSONObject.toUserRelationshipListItem(): UserRelationshipListItem? {
        val nickname = optString("nickname").ifEmpty { null } ?: return null
        // A missing createdAt reads as 0, so this rejects both absent and non-positive timestamps.
        val createdAt = optLong("createdAt").takeIf { it > 0L } ?: return null
        return UserRelationshipListItem(
            nickname = nickname,
            bio = optString("bio"),
            createdAt = createdAt
        )
    }

    private fun JSONObject.optChannels(): List<ChannelProfile> {
        val channelsArray = optJSONArray("channels") ?: return emptyList()
        return List(channelsArray.length()) { index -> channelsArray.optJSONObject(index) }
            .mapNotNull { it?.toChannelProfile() }
    }

    /**
     * Entries without a handle are dropped; missing counts default to 0.
     */
    private fun JSONObject.toChannelProfile(): ChannelProfile? {
        val handle = optString("handle").ifEmpty { null } ?: return null
        return ChannelProfile(
            handle = handle,
            title = optString("title"),
            description = optString("description"),
            isVerified = optBoolean("isVerified"),
            isOfficial = optBoolean("isOfficial"),
            isSubscribed = optBoolean("isSubscribed"),
            isMuted = optBoolean("isMuted"),
            subscriberCount = optInt("subscriberCount", 0),
            postCount = optInt("postCount", 0),
            historySizeBytes = optLong("historySizeBytes", 0L)
        )
    }

    private fun JSONObject.optChannelPosts(): List<ChannelPost> {
        val postsArray = optJSONArray("posts") ?: return emptyList()
        return List(postsArray.length()) { index -> postsArray.optJSONObject(index) }
            .mapNotNull { it?.toChannelPost() }
    }

    /**
     * A post needs a postId, channel, non-empty text and a positive createdAt; createdBy may be
     * empty.
     */
    private fun JSONObject.toChannelPost(): ChannelPost? {
        val messageId = optString("postId").ifEmpty { null } ?: return null
        val channel = optString("channel").ifEmpty { null } ?: return null
        val text = optString("text").ifEmpty { null } ?: return null
        val timestamp = optLong("createdAt").takeIf { it > 0L } ?: return null
        return ChannelPost(
            postId = messageId,
            channel = channel,
            text = text,
            createdAt = timestamp,
            createdBy = optString("createdBy")
        )
    }

    /**
     * Unlike optNullableLong, zero and negative values are kept; only a missing or null key gives
     * null.
     */
    private fun JSONObject.optNullableInt(name: String): Int? {
        if (!has(name) || isNull(name)) return null
        return optInt(name)
    }

    // Missing, null and non-positive values all map to null.
    private fun JSONObject.optNullableLong(name: String): Long? {
        if (!has(name) || isNull(name)) return null
        return optLong(name).takeIf { it > 0L }
    }

    private fun JSONObject.optFiles(): List<StoredFile> {
        val filesArray = optJSONArray("files") ?: return emptyList()
        return List(filesArray.length()) { index -> filesArray.optJSONObject(index) }
            .mapNotNull { it?.toStoredFile() }
    }

    private fun JSONObject.toStoredFile(): StoredFile? {
        val fileId = optString("fileId").ifEmpty { null } ?: return null
        val fileName = optString("fileName").ifEmpty { null } ?: return null
        val mimeType = optString("mimeType").ifEmpty { null } ?: return null
        // The -1 default tells a missing size apart from a real zero-byte file, which is accepted.
        val sizeBytes = optLong("sizeBytes", -1L)
        val createdAt = optLong("createdAt", 0L)
        val shareCount = optInt("shareCount", 0)
        // A single bad number rejects the whole entry rather than storing a clamped value.
        if (sizeBytes < 0L || createdAt <= 0L || shareCount < 0) return null
        return StoredFile(
            fileId = fileId,
            fileName = fileName,
            mimeType = mimeType,
            sizeBytes = sizeBytes,
            createdAt = createdAt,
            shareCount = shareCount,
            downloadPath = optString("downloadPath").takeIf { it.isNotEmpty() }
        )
    }

    private fun JSONObject.toIncomingServerImage(): IncomingServerImage? {
        val serverImageId = optString("serverImageId").ifEmpty { null } ?: return null
        val from = optString("from").ifEmpty { null } ?: return null
        val fileName = optString("fileName").ifEmpty { null } ?: return null
        val mimeType = optString("mimeType").ifEmpty { null } ?: return null
        val sizeBytes = optLong("sizeBytes", -1L)
        // These timestamps default to 0 when missing, which the check below rejects.
        val sentAt = optLong("sentAt")
        val serverReceivedAt = optLong("serverReceivedAt")
        val expiresAt = optLong("expiresAt")
        // Unlike StoredFile, where downloadPath is optional, an image without one is dropped.
        val downloadPath = optString("downloadPath").ifEmpty { null } ?: return null
        if (sizeBytes < 0L || sentAt <= 0L || serverReceivedAt <= 0L || expiresAt <= 0L) return null
        return IncomingServerImage(
            serverImageId = serverImageId,
            clientMessageId = optString("clientMessageId").takeIf { it.isNotEmpty() },
            from = from,
            to = optString("to").takeIf { it.isNotEmpty() },
            fileName = fileName,
            mimeType = mimeType,
            sizeBytes = sizeBytes,
            width = optInt("width").takeIf { it > 0 },
            height = optInt("height").takeIf { it > 0 },
            thumbnailBase64 = optString("thumbnail").takeIf { it.isNotEmpty() },
            blurHash = optString("blurHash").takeIf { it.isNotEmpty() },
            sentAt = sentAt,
            serverReceivedAt = serverReceivedAt,
            expiresAt = expiresAt,
            downloadPath = downloadPath
        )
    }

    private fun JSONObject.toIncomingServerFileLink(): IncomingServerFileLink? {
        val serverFileLinkId = optString("serverFileLinkId").ifEmpty { null } ?: return null
        val fileId = optString("fileId").ifEmpty { null } ?: return null
        val from = optString("from").ifEmpty { null } ?: return null
        val fileName = optString("fileName").ifEmpty { null } ?: return null
        val mimeType = optString("mimeType").ifEmpty { null } ?: return null
        val sizeBytes = optLong("sizeBytes", -1L)
        val sentAt = optLong("sentAt")
        val serverReceivedAt = optLong("serverReceivedAt")
        val downloadPath = optString("downloadPath").ifEmpty { null } ?: return null
        // No expiresAt is read here, so file links carry no expiry check.
        if (sizeBytes < 0L || sentAt <= 0L || serverReceivedAt <= 0L) return null
        return IncomingServerFileLink(
            serverFileLinkId = serverFileLinkId,
            fileId = fileId,
            clientMessageId = optString("clientMessageId").takeIf { it.isNotEmpty() },
            from = from,
            to = optString("to").takeIf { it.isNotEmpty() },
            fileName = fileName,
            mimeType = mimeType,
            sizeBytes = sizeBytes,
            sentAt = sentAt,
            serverReceivedAt = serverReceivedAt,
            downloadPath = downloadPath
        )
    }

}
