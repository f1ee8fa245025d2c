package com.meltanex.app.data.network

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

class WebSocketClient(
    private val onConnectionStateChanged: (String) -> Unit,
    private val client: OkHttpClient = OkHttpClient()
) {
    private companion object {
        const val WS_URL = "wss://chat-server.example/ws/"
    }

    private var webSocket: WebSocket? = null
    /**
     * This flag is set true only in onOpen of the current socket.
     */
    private var isConnected = false

    fun connect() {
        // A new socket replaces any earlier one here. Callbacks that still arrive from the old
        // socket fail the identity checks below and are dropped.
        close()
        onConnectionStateChanged("loading")

        val request = Request.Builder()
            .url(WS_URL)
            .build()

        // Each callback ignores events from a socket that has since been replaced.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The check uses reference identity. Events from a socket that is no longer the
                // current one must never change state or reach the callback.
                if (this@WebSocketClient.webSocket !== webSocket) return
                // isConnected is written under the instance lock, the same lock auth() holds while
                // resetting transport state.
                synchronized(this@WebSocketClient) {
                    isConnected = true
                }
                // The order here is: set the connected flag, flush the pending payloads, then
                // report "connected" to the callback.
                flushPendingMessages()
                onConnectionStateChanged("connected")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (this@WebSocketClient.webSocket !== webSocket) return
                // A frame that is not a JSON object is dropped silently. So is one that
                // unwrapIncomingPayload rejects with null.
                val json = runCatching { JSONObject(text) }.getOrNull() ?: return
                val payload = unwrapIncomingPayload(json) ?: return
                // A missing "type" reads as an empty string. That value, like any unknown type,
                // matches no branch and is ignored.
                when (payload.optString("type")) {
                    "auth_result" -> handleAuthResult(payload)
                    "register_result" -> handleRegisterResult(payload)
                    "invite_info_result" -> handleInviteInfoResult(payload)
                    "my_files_result" -> handleMyFilesResult(payload)
                    "file_upload_result" -> handleFileUploadResult(payload)
                    "file_delete_result" -> handleFileDeleteResult(payload)
                    "image_ack" -> handleImageAck(payload)
                    "image_new" -> handleImageNew(payload)
                    "undelivered_images_result" -> handleUndeliveredImages(payload)
                    "refresh_image_download_url_result" -> handleImageDownloadUrlRefreshResult(payload)
                    "file_link_ack" -> handleFileLinkAck(payload)
                    "file_link_new" -> handleFileLinkNew(payload)
                    "undelivered_file_links_result" -> handleUndeliveredFileLinks(payload)
                    "search_users_result" -> handleSearchUsersResult(payload)
                    "channel_profile_result" -> handleChannelProfileResult(payload)
                    "channel_posts_result" -> handleChannelPostsResult(payload)
                    "subscribed_channels_result" -> handleSubscribedChannelsResult(payload)
                    "channel_subscription_result" -> handleChannelSubscriptionResult(payload)
                    "channel_mute_result" -> handleChannelMuteResult(payload)
                    "channel_report_result" -> handleChannelReportResult(payload)
                    "profile_settings_result" -> handleProfileSettingsResult(payload)
                    "user_profile_result" -> handleUserProfileResult(payload)
                    "user_relationship_result" -> handleUserRelationshipResult(payload)
                    "user_relationship_list_result" -> handleUserRelationshipListResult(payload)
                    "remove_user_relationship_result" -> handleRemoveUserRelationshipResult(payload)
                    "user_report_result" -> handleUserReportResult(payload)
                    "auto_delete_settings_result" -> handleAutoDeleteSettingsResult(payload)
                    "online_users_snapshot" -> handleOnlineUsersSnapshot(payload)
                    "presence_update" -> handlePresenceUpdate(payload)
                    "typing_update" -> handleTypingUpdate(payload)
                    "message_ack" -> handleMessageAck(payload)
                    "message_new" -> handleMessageNew(payload)
                    "undelivered_messages_result" -> handleUndeliveredMessages(payload)
                    "chat_history_result" -> handleChatHistoryResult(payload)
                    "device_register_result" -> handleSecretDeviceRegisterResult(payload)
                    "secret_chat_request_result" -> handleSecretChatRequestResult(payload)
                    "secret_chat_request_new" -> handleSecretChatRequestNew(payload)
                    "secret_chat_requests_result" -> handleSecretChatRequestsResult(payload)
                    "secret_chat_accept_result" -> handleSecretChatAcceptResult(payload)
                    "secret_chat_started" -> handleSecretChatStarted(payload)
                    "secret_chat_decline_result" -> handleSecretChatDeclineResult(payload)
                    "secret_chat_request_declined" -> handleSecretChatRequestDeclined(payload)
                    "secret_chats_result" -> handleSecretChatsResult(payload)
                    "secret_chat_delete_result" -> handleSecretChatDeleteResult(payload)
                    "secret_chat_closed" -> handleSecretChatClosed(payload)
                    "secret_message_ack" -> handleSecretMessageAck(payload)
                    "secret_message_new" -> handleSecretMessageNew(payload)
                    "pending_secret_messages_result" -> handlePendingSecretMessagesResult(payload)
                    "secret_messages_received_result" -> handleSecretMessagesReceivedResult(payload)
                    "secret_chat_closures_received_result" -> handleSecretChatClosuresReceivedResult(payload)
                    "channel_ready" -> {
                        handleChannelReady(payload)
                    }
                    "channel_error" -> handleChannelError()
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                if (this@WebSocketClient.webSocket !== webSocket) return
                // Both onClosing and onClosed report "disconnected", so handleSocketClosed can run
                // twice for one close and must tolerate the repeat.
                handleSocketClosed("disconnected")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (this@WebSocketClient.webSocket !== webSocket) return
                handleSocketClosed("disconnected")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (this@WebSocketClient.webSocket !== webSocket) return
                // A failure reports "connection_error" rather than "disconnected", which lets the
                // callback tell an error from a normal close.
                handleSocketClosed("connection_error")
            }
        })
    }

    fun auth(nickname: String, password: String) {
        synchronized(this) {
            // The transport state is reset under the lock before the auth payload is built and
            // queued.
            resetTransportState()
        }
        val payload = JSONObject()
            .put("type", "auth")
            .put("nickname", nickname)
            .put("password", password)
            .put(
                "transport",
                JSONObject()
                    .put("supportedModes", JSONArray().put("ordinary_session_v1"))
                    .put("preferEncryptedTransport", true)
            )
        // auth and register queue with allowWhilePending = false. The other requests in this class
        // pass true.
        enqueuePayload(payload, allowWhilePending = false)
    }

    fun register(nickname: String, password: String, inviteCode: String) {
        val payload = JSONObject()
            .put("type", "register")
            .put("nickname", nickname)
            .put("password", password)
            .put("inviteCode", inviteCode)
        enqueuePayload(payload, allowWhilePending = false)
    }

    fun searchUsers(query: String) {
        val payload = JSONObject()
            .put("type", "search_users")
            .put("query", query)
        enqueuePayload(payload, allowWhilePending = true)
    }

    fun requestChannelProfile(channel: String): Boolean {
        val normalizedChannel = channel.trim()
        // The channel is trimmed first. A blank channel returns false and nothing is sent.
        if (normalizedChannel.isEmpty()) return false

        val payload = JSONObject()
            .put("type", "get_channel_profile")
            .put("channel", normalizedChannel)
        // The result of the send or queue step is returned to the caller unchanged.
        return sendOrQueueWhileAwaitingHandshake(payload)
    }

    fun requestChannelPosts(
        channel: String,
        beforePostId: String? = null,
        limit: Int = 50,
    ): Boolean {
        val normalizedChannel = channel.trim()
        // A limit of zero or less is rejected. A larger limit is clamped to 50, so asking for 200
        // sends 50.
        if (normalizedChannel.isEmpty() || limit <= 0) return false

        val payload = JSONObject()
            .put("type", "get_channel_posts")
            .put("channel", normalizedChannel)
            .put("limit", limit.coerceAtMost(50))
            .put("beforePostId", beforePostId?.trim()?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        return sendOrQueueWhileAwaitingHandshake(payload)
    }

    fun requestSubscribedChannels(
        offset: Int = 0,
        limit: Int = 50,
    ): Boolean {
        // An offset of 0 is valid and a negative one is rejected. The limit follows the same rule
        // as in requestChannelPosts.
        if (offset < 0 || limit <= 0) return false

        val payload = JSONObject()
            .put("type", "get_subscribed_channels")
            .put("offset", offset)
            .put("limit", limit.coerceAtMost(50))
        return sendOrQueueWhileAwaitingHandshake(payload)
    }

    fun setChannelSubscription(channel: String, isSubscribed: Boolean): Boolean {
        val normalizedChannel = channel.trim()
        if (normalizedChannel.isEmpty()) return false

        val payload = JSONObject()
            .put("type", "set_channel_subscription")
            .put("channel", normalizedChannel)
            .put("isSubscribed", isSubscribed)
        return sendOrQueueWhileAwaitingHandshake(payload)
    }

    fun setChannelMute(channel: String, isMuted: Boolean): Boolean {
        val normalizedChannel = channel.trim()
        if (normalizedChannel.isEmpty()) return false

        val payload = JSONObject()
            .put("type", "set_channel_mute")
            .put("channel", normalizedChannel)
            .put("isMuted", isMuted)
        return sendOrQueueWhileAwaitingHandshake(payload)
    }

    fun submitChannelReport(channel: String, reason: String, text: String): Boolean {
        val normalizedChannel = channel.trim()
        // The reason is trimmed and lowercased, so " Spam " is accepted and sent as "spam".
        val normalizedReason = reason.trim().lowercase()
        val normalizedText = text.trim()
        val allowedReasons = setOf("spam", "scam", "other")
        if (normalizedChannel.isEmpty() || normalizedReason !in allowedReasons) return false
        // Only the "other" reason requires text. Text under the other reasons may be empty.
        if (normalizedReason == "other" && normalizedText.isEmpty()) return false
        // The limit is counted after trimming, so 1000 characters plus surrounding spaces still
        // passes.
        if (normalizedText.length > 1000) return false

        val payload = JSONObject()
            .put("type", "submit_channel_report")
            .put("channel", normalizedChannel)
            .put("reason", normalizedReason)
            .put("text", normalizedText)
        return sendOrQueueWhileAwaitingHandshake(payload)
    }

    fun requestOnlineUsersSnapshot() {
        enqueuePayload(JSONObject().put("type", "get_online_users"), allowWhilePending = true)
    }

    fun requestAutoDeleteSettings() {
        enqueuePayload(JSONObject().put("type", "get_auto_delete_settings"), allowWhilePending = true)
    }

    fun requestProfileSettings() {
        enqueuePayload(JSONObject().put("type", "get_profile_settings"), allowWhilePending = true)
    }

    fun requestInviteInfo() {
        enqueuePayload(JSONObject().put("type", "get_invite_info"), allowWhilePending = true)
    }

    fun requestMyFiles() {
        enqueuePayload(JSONObject().put("type", "get_my_files"), allowWhilePending = true)
    }

}
