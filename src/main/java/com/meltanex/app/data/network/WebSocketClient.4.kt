package com.meltanex.app.data.network

import org.json.JSONArray
import org.json.JSONObject

// Builds outgoing requests for user profiles, relationships, messages, files, images and device
// registration, then sends or queues them.
class WebSocketClient {
    private companion object {
        const val TYPE_REFRESH_IMAGE_DOWNLOAD_URL = "refresh_image_download_url"
        const val RELATIONSHIP_TYPE_MUTE = "mute"
        const val RELATIONSHIP_TYPE_BLOCK = "block"
        const val REPORT_REASON_SPAM = "spam"
        const val REPORT_REASON_SCAM = "scam"
        const val REPORT_REASON_OTHER = "other"
        /**
         * This value serves as both the default list limit and the cap applied to larger limits.
         */
        const val RELATIONSHIP_MAX_LIST_LIMIT = 100
        const val REPORT_MAX_TEXT_CHARS = 1_000
        const val CHAT_HISTORY_DEFAULT_LIMIT = 50
        /**
         * The default and the maximum page size are equal, so the default request always asks for
         * the full page.
         */
        const val CHAT_HISTORY_MAX_LIMIT = 50
    }
    /**
     * months is sent without any range check, and this call returns no result to the caller.
     */
    fun updateAutoDeleteSettings(months: Int) {
        val payload = JSONObject()
            .put("type", "set_auto_delete_settings")
            .put("months", months)
        enqueuePayload(payload, allowDuringHandshake = true)
    }

    fun updateProfileSettings(
        bio: String? = null,
        searchVisibility: String? = null
    ): Boolean {
        // With neither field given there is nothing to send, so false is returned. Only null
        // fields are left out; an empty bio string is still put into the payload.
        if (bio == null && searchVisibility == null) return false
        val payload = JSONObject().put("type", "set_profile_settings")
        if (bio != null) payload.put("bio", bio)
        if (searchVisibility != null) payload.put("searchVisibility", searchVisibility)
        return sendOrQueueWhileAwaitingHandshake(payload)
    }

    fun requestUserProfile(nickname: String): Boolean {
        val normalizedNickname = nickname.trim()
        if (normalizedNickname.isEmpty()) return false
        return sendOrQueueWhileAwaitingHandshake(
            JSONObject()
                .put("type", "get_user_profile")
                .put("nickname", normalizedNickname)
        )
    }

    fun requestUserRelationship(nickname: String): Boolean {
        val normalizedNickname = nickname.trim()
        if (normalizedNickname.isEmpty()) return false
        return sendOrQueueWhileAwaitingHandshake(
            JSONObject()
                .put("type", "get_user_relationship")
                .put("nickname", normalizedNickname)
        )
    }

    fun requestUserRelationshipList(
        relationshipType: String,
        offset: Int = 0,
        limit: Int = RELATIONSHIP_MAX_LIST_LIMIT
    ): Boolean {
        // Only "mute" and "block" pass, compared after trimming and lowercasing, so " Block" is
        // sent as "block".
        val normalizedType = relationshipType.trim().lowercase()
        if (normalizedType != RELATIONSHIP_TYPE_MUTE &&
            normalizedType != RELATIONSHIP_TYPE_BLOCK
        ) {
            return false
        }
        // A negative offset, or a limit of zero or less, returns false before anything is queued.
        if (offset < 0 || limit <= 0) return false
        return sendOrQueueWhileAwaitingHandshake(
            JSONObject()
                .put("type", "get_user_relationship_list")
                .put("relationshipType", normalizedType)
                .put("offset", offset)
                .put("limit", limit.coerceAtMost(RELATIONSHIP_MAX_LIST_LIMIT))
        )
    }

    fun removeUserRelationship(
        nickname: String,
        relationshipType: String
    ): Boolean {
        val normalizedNickname = nickname.trim()
        val normalizedType = relationshipType.trim().lowercase()
        if (normalizedNickname.isEmpty() ||
            (normalizedType != RELATIONSHIP_TYPE_MUTE &&
                normalizedType != RELATIONSHIP_TYPE_BLOCK)
        ) {
            return false
        }
        return sendOrQueueWhileAwaitingHandshake(
            JSONObject()
                .put("type", "remove_user_relationship")
                .put("nickname", normalizedNickname)
                .put("relationshipType", normalizedType)
        )
    }

    fun setUserMute(nickname: String, isMuted: Boolean): Boolean {
        val normalizedNickname = nickname.trim()
        if (normalizedNickname.isEmpty()) return false
        return sendOrQueueWhileAwaitingHandshake(
            JSONObject()
                .put("type", "set_user_mute")
                .put("nickname", normalizedNickname)
                .put("isMuted", isMuted)
        )
    }

    fun setUserBlock(nickname: String, isBlocked: Boolean): Boolean {
        val normalizedNickname = nickname.trim()
        if (normalizedNickname.isEmpty()) return false
        return sendOrQueueWhileAwaitingHandshake(
            JSONObject()
                .put("type", "set_user_block")
                .put("nickname", normalizedNickname)
                .put("isBlocked", isBlocked)
        )
    }

    fun submitUserReport(
        nickname: String,
        reason: String,
        text: String
    ): Boolean {
        val normalizedNickname = nickname.trim()
        val normalizedReason = reason.trim().lowercase()
        val normalizedText = text.trim()
        // The reason is matched after trimming and lowercasing, "other" needs non-empty text, and
        // text over 1,000 characters after trimming is refused, not cut. Spam and scam reports may
        // carry empty text, which is still sent.
        if (normalizedNickname.isEmpty() ||
            normalizedReason !in setOf(
                REPORT_REASON_SPAM,
                REPORT_REASON_SCAM,
                REPORT_REASON_OTHER
            ) ||
            (normalizedReason == REPORT_REASON_OTHER &&
                normalizedText.isEmpty()) ||
            normalizedText.length > REPORT_MAX_TEXT_CHARS
        ) {
            return false
        }
        return sendOrQueueWhileAwaitingHandshake(
            JSONObject()
                .put("type", "submit_user_report")
                .put("nickname", normalizedNickname)
                .put("reason", normalizedReason)
                .put("text", normalizedText)
        )
    }

    fun registerFcmToken(token: String): Boolean {
        val normalizedToken = token.trim()
        if (normalizedToken.isEmpty()) return false
        return sendOrQueueWhileAwaitingHandshake(
            JSONObject()
                .put("type", "fcm_token_register")
                .put("token", normalizedToken)
        )
    }

    fun deleteFcmToken(token: String): Boolean {
        val normalizedToken = token.trim()
        if (normalizedToken.isEmpty()) return false
        return sendOrQueueWhileAwaitingHandshake(
            JSONObject()
                .put("type", "fcm_token_delete")
                .put("token", normalizedToken)
        )
    }

    /**
     * Every argument is sent exactly as given. Unlike setTyping, "to" is not trimmed or checked
     * for empty.
     */
    fun sendMessage(
        to: String,
        text: String,
        clientMessageId: String,
        sentAt: Long
    ): Boolean {
        val payload = JSONObject()
            .put("type", "message_send")
            .put("clientMessageId", clientMessageId)
            .put("to", to)
            .put("text", text)
            .put("sentAt", sentAt)

        return sendOrQueueWhileAwaitingHandshake(payload)
    }

    fun setTyping(to: String, isTyping: Boolean): Boolean {
        val normalizedToNickname = to.trim()
        if (normalizedToNickname.isEmpty()) {
            return false
        }

        val payload = JSONObject()
            .put("type", "typing_set")
            .put("to", normalizedToNickname)
            .put("isTyping", isTyping)

        return sendOrQueueWhileAwaitingHandshake(payload)
    }

    /**
     * Arguments are sent as given, without trimming or checks. imageData travels inside the JSON
     * payload itself.
     */
    fun sendImage(
        to: String,
        clientMessageId: String,
        fileName: String,
        mimeType: String,
        imageData: String,
        sentAt: Long
    ): Boolean {
        val payload = JSONObject()
            .put("type", "image_send")
            .put("clientMessageId", clientMessageId)
            .put("to", to)
            .put("fileName", fileName)
            .put("mimeType", mimeType)
            .put("imageData", imageData)
            .put("sentAt", sentAt)

        return sendOrQueueWhileAwaitingHandshake(payload)
    }

    /**
     * Arguments are sent as given, without checks. fileData travels inside the JSON payload
     * itself.
     */
    fun uploadFile(
        clientFileId: String,
        fileName: String,
        mimeType: String,
        fileData: String
    ): Boolean {
        val payload = JSONObject()
            .put("type", "file_upload")
            .put("clientFileId", clientFileId)
            .put("fileName", fileName)
            .put("mimeType", mimeType)
            .put("fileData", fileData)
        return sendOrQueueWhileAwaitingHandshake(payload)
    }

    /**
     * Returns false without queuing when no ids remain after normalizeIds.
     */
    fun deleteFiles(fileIds: List<String>): Boolean {
        val normalizedFileIds = normalizeIds(fileIds)
        if (normalizedFileIds.isEmpty()) return false
        val payload = JSONObject()
            .put("type", "file_delete")
            .put("fileIds", JSONArray(normalizedFileIds))
        return sendOrQueueWhileAwaitingHandshake(payload)
    }

    /**
     * Arguments are sent as given, without trimming or an empty check.
     */
    fun shareFile(
        to: String,
        fileId: String,
        clientMessageId: String,
        sentAt: Long
    ): Boolean {
        val payload = JSONObject()
            .put("type", "file_share")
            .put("to", to)
            .put("fileId", fileId)
            .put("clientMessageId", clientMessageId)
            .put("sentAt", sentAt)
        return sendOrQueueWhileAwaitingHandshake(payload)
    }

    /**
     * Acknowledgements return nothing, so the caller gets no success flag. They go through
     * enqueuePayload with allowDuringHandshake set. An id list that is empty after normalizeIds
     * sends nothing.
     */
    fun confirmUndeliveredMessagesReceived(serverMessageIds: List<String>) {
        val normalizedMessageIds = normalizeIds(serverMessageIds)
        if (normalizedMessageIds.isEmpty()) return
        enqueuePayload(
            JSONObject()
                .put("type", "undelivered_received")
                .put("serverMessageIds", JSONArray(normalizedMessageIds)),
            allowDuringHandshake = true
        )
    }

    fun requestChatHistory(
        nickname: String,
        beforeMessageId: String? = null,
        limit: Int = CHAT_HISTORY_DEFAULT_LIMIT
    ): Boolean {
        val normalizedNickname = nickname.trim()
        if (normalizedNickname.isEmpty() || limit <= 0) return false
        val payload = JSONObject()
            .put("type", "get_chat_history")
            .put("nickname", normalizedNickname)
            .put("limit", limit.coerceAtMost(CHAT_HISTORY_MAX_LIMIT))
        // A missing or blank cursor is sent as an explicit JSON null rather than left out, so the
        // key is always present. A non-blank cursor is trimmed only after the blank check, so " 42
        // " goes out as "42".
        beforeMessageId?.takeIf(String::isNotBlank)?.let { payload.put("beforeMessageId", it.trim()) } ?: payload.put("beforeMessageId", JSONObject.NULL)
        return sendOrQueueWhileAwaitingHandshake(payload)
    }

    /**
     * Sends nothing and reports nothing when no ids remain after normalizeIds.
     */
    fun confirmImagesDownloaded(serverImageIds: List<String>) {
        val normalizedImageIds = normalizeIds(serverImageIds)
        if (normalizedImageIds.isEmpty()) return
        enqueuePayload(
            JSONObject()
                .put("type", "image_downloaded")
                .put("serverImageIds", JSONArray(normalizedImageIds)),
            allowDuringHandshake = true
        )
    }

    /**
     * Sends nothing and reports nothing when no ids remain after normalizeIds.
     */
    fun confirmImagesReceived(serverImageIds: List<String>) {
        val normalizedImageIds = normalizeIds(serverImageIds)
        if (normalizedImageIds.isEmpty()) return
        enqueuePayload(
            JSONObject()
                .put("type", "image_received")
                .put("serverImageIds", JSONArray(normalizedImageIds)),
            allowDuringHandshake = true
        )
    }

    fun requestImageDownloadUrlRefresh(serverImageId: String): Boolean {
        val normalizedImageId = serverImageId.trim()
        if (normalizedImageId.isEmpty()) return false
        return sendOrQueueWhileAwaitingHandshake(
            JSONObject()
                .put("type", TYPE_REFRESH_IMAGE_DOWNLOAD_URL)
                .put("serverImageId", normalizedImageId)
        )
    }

    /**
     * Sends nothing and reports nothing when no ids remain after normalizeIds.
     */
    fun confirmFileLinksReceived(serverFileLinkIds: List<String>) {
        val normalizedFileLinkIds = normalizeIds(serverFileLinkIds)
        if (normalizedFileLinkIds.isEmpty()) return
        enqueuePayload(
            JSONObject()
                .put("type", "file_links_received")
                .put("serverFileLinkIds", JSONArray(normalizedFileLinkIds)),
            allowDuringHandshake = true
        )
    }

    fun registerSecretDevice(
        deviceId: String,
        identityKeyPublic: String,
        preKeyBundleJson: String
    ): Boolean {
        val normalizedDeviceId = deviceId.trim()
        val normalizedIdentityKeyPublic = identityKeyPublic.trim()
        // Device id and identity key are required; the bundle is not.
        if (normalizedDeviceId.isBlank() || normalizedIdentityKeyPublic.isBlank()) return false
        // A blank bundle string becomes "{}", so "preKeyBundle" always holds a JSON object.
        val bundleJson = preKeyBundleJson.ifBlank { "{}" }
        // An unparsable bundle is sent as an empty object
        val bundle = runCatching { JSONObject(bundleJson) }.getOrDefault(JSONObject())
        return sendOrQueueWhileAwaitingHandshake(
            JSONObject()
                .put("type", "device_register")
                .put("deviceId", normalizedDeviceId)
                .put("identityKeyPublic", normalizedIdentityKeyPublic)
                .put("preKeyBundle", bundle)
        )
    }

}
