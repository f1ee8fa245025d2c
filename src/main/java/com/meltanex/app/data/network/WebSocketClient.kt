/*
 * Runs the app's single WebSocket session: it sends JSON requests to the server and turns each
 * JSON reply into a call to one of the constructor callbacks. A caller runs connect, then auth.
 * Each request method builds a payload and passes it to enqueuePayload or
 * sendOrQueueWhileAwaitingHandshake. Those send it at once or hold it in pendingMessages, which
 * flushPendingMessages drains on onOpen and again on channel_ready. Incoming frames go through
 * unwrapIncomingPayload, which decrypts encrypted_frame messages with OrdinarySessionTransport,
 * and are then routed by their type field to handlers that check fields before calling back. The
 * transport phase moves from plaintext to awaiting_handshake after a successful auth_result that
 * selects the ordinary-session mode, and to ready on channel_ready; every field shared with
 * OkHttp's callback threads is guarded by the instance monitor.
 */
package com.meltanex.app.data.network

import com.meltanex.app.BuildConfig
import com.meltanex.app.data.model.ChannelPost
import com.meltanex.app.data.model.ChannelProfile
import com.meltanex.app.data.model.ProfileSettings
import com.meltanex.app.data.model.UserProfile
import com.meltanex.app.data.model.UserRelationship
import com.meltanex.app.data.model.UserRelationshipListItem
import com.meltanex.app.data.model.UserSearchResult
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

// WebSocket client holding the connection state and the callbacks invoked for each kind of server reply.
// Every callback defaults to a no-op, so a caller passes only the ones it handles.
class WebSocketClient(
    private val onConnectionStateChanged: (String) -> Unit = {},
    private val onAuthResult: (String, Int?, InviteInfo?, String?, Long?, String?, String, String, Boolean, Boolean, Long?, String, Boolean, Boolean) -> Unit = { _, _, _, _, _, _, _, _, _, _, _, _, _, _ -> },
    private val onRegisterResult: (String, InviteInfo?) -> Unit = { _, _ -> },
    private val onInviteInfoResult: (String, String?, InviteInfo?) -> Unit = { _, _, _ -> },
    private val onMyFilesResult: (String, String?, List<StoredFile>) -> Unit = { _, _, _ -> },
    private val onFileUploadResult: (String, String?, StoredFile?, String?) -> Unit = { _, _, _, _ -> },
    private val onFileDeleteResult: (String, Int?, String?) -> Unit = { _, _, _ -> },
    private val onImageAck: (ImageAckResult) -> Unit = {},
    private val onImageNew: (IncomingServerImage) -> Unit = {},
    private val onUndeliveredImages: (List<IncomingServerImage>) -> Unit = {},
    private val onImageDownloadUrlRefreshResult: (String, String?, String?, IncomingServerImage?) -> Unit = { _, _, _, _ -> },
    private val onFileLinkAck: (FileLinkAckResult) -> Unit = {},
    private val onFileLinkNew: (IncomingServerFileLink) -> Unit = {},
    private val onUndeliveredFileLinks: (List<IncomingServerFileLink>) -> Unit = {},
    private val onSearchResult: (String, List<UserSearchResult>) -> Unit = { _, _ -> },
    private val onChannelProfileResult: (String, String?, ChannelProfile?) -> Unit = { _, _, _ -> },
    private val onChannelPostsResult: (String, String?, String?, List<ChannelPost>, Boolean, String?) -> Unit = { _, _, _, _, _, _ -> },
    private val onSubscribedChannelsResult: (String, String?, List<ChannelProfile>, Boolean, Int?) -> Unit = { _, _, _, _, _ -> },
    private val onChannelSubscriptionResult: (String, String?, ChannelProfile?) -> Unit = { _, _, _ -> },
    private val onChannelMuteResult: (String, String?, ChannelProfile?) -> Unit = { _, _, _ -> },
    private val onChannelReportResult: (String, String?, String?, Int?, Long?) -> Unit = { _, _, _, _, _ -> },
    private val onProfileSettingsResult: (String, String?, ProfileSettings?) -> Unit = { _, _, _ -> },
    private val onUserProfileResult: (String, String?, String?, UserProfile?) -> Unit = { _, _, _, _ -> },
    private val onUserRelationshipResult: (String, String?, UserRelationship?) -> Unit = { _, _, _ -> },
    private val onUserRelationshipListResult: (String, String?, String?, List<UserRelationshipListItem>, Boolean, Int?, Int?) -> Unit = { _, _, _, _, _, _, _ -> },
    private val onRemoveUserRelationshipResult: (String, String?, String?, UserRelationship?, Int?) -> Unit = { _, _, _, _, _ -> },
    private val onUserReportResult: (String, String?, String?, Boolean, Int?, Long?) -> Unit = { _, _, _, _, _, _ -> },
    private val onAutoDeleteSettingsResult: (String, Int?) -> Unit = { _, _ -> },
    private val onOnlineUsersSnapshot: (List<String>) -> Unit = {},
    private val onPresenceChanged: (String, Boolean) -> Unit = { _, _ -> },
    private val onTypingUpdate: (String, Boolean) -> Unit = { _, _ -> },
    private val onMessageAck: (String, String, String?, Long?, String?, String?) -> Unit = { _, _, _, _, _, _ -> },
    private val onMessageNew: (String, String, String?, String, Long, Long) -> Unit = { _, _, _, _, _, _ -> },
    private val onUndeliveredMessages: (List<IncomingServerMessage>) -> Unit = {},
    private val onChatHistoryResult: (String, String?, ChatHistoryPage?) -> Unit = { _, _, _ -> },
    private val onSecretDeviceRegisterResult: (String, String?, SecretDeviceInfo?) -> Unit = { _, _, _ -> },
    private val onSecretChatRequestResult: (String, String?, SecretChatRequestInfo?) -> Unit = { _, _, _ -> },
    private val onSecretChatRequestNew: (SecretChatRequestInfo) -> Unit = {},
    private val onSecretChatRequestsResult: (String, String?, List<SecretChatRequestInfo>, List<SecretChatRequestInfo>) -> Unit = { _, _, _, _ -> },
    private val onSecretChatAcceptResult: (String, String?, String?, SecretChatInfo?) -> Unit = { _, _, _, _ -> },
    private val onSecretChatStarted: (SecretChatInfo) -> Unit = {},
    private val onSecretChatDeclineResult: (String, String?, String?) -> Unit = { _, _, _ -> },
    private val onSecretChatRequestDeclined: (String?) -> Unit = {},
    private val onSecretChatsResult: (String, String?, List<SecretChatInfo>, List<SecretChatClosureInfo>) -> Unit = { _, _, _, _ -> },
    private val onSecretChatDeleteResult: (String, String?, String?, SecretChatInfo?) -> Unit = { _, _, _, _ -> },
    private val onSecretChatClosed: (SecretChatInfo) -> Unit = {},
    private val onSecretMessageAck: (SecretMessageAck) -> Unit = {},
    private val onSecretMessageNew: (SecretMessageEnvelope) -> Unit = {},
    private val onPendingSecretMessagesResult: (String, String?, List<SecretMessageEnvelope>, Boolean) -> Unit = { _, _, _, _ -> },
    private val onSecretMessagesReceivedResult: (String, String?, Int?) -> Unit = { _, _, _ -> },
    private val onSecretChatClosuresReceivedResult: (String, String?, Int?) -> Unit = { _, _, _ -> },
) {
    // One OkHttp client serves every connection; each connect opens a fresh socket from it rather
    // than building a new client.
    private val client = OkHttpClient()
    // The socket currently in use. Listener callbacks compare their own socket against it by
    // identity, so events from a socket replaced by a later connect, or dropped by close or a
    // channel error, are ignored.
    private var webSocket: WebSocket? = null
    // Set true only in onOpen of the current socket and false on close, closing, failure or a
    // channel error. While it is false, sendOrQueueWhileAwaitingHandshake returns false, and
    // enqueuePayload queues the payload instead of sending it.
    private var isConnected = false
    // Filled from a successful auth_result and cleared by resetTransportState.
    // startEncryptedTransportHandshake needs it to build the transport and throws "unauthorized"
    // when it is null.
    private var authorizedNickname: String? = null
    // Payloads waiting for the socket to open or for the handshake to finish, kept in the order
    // they were issued. Items queued between connect and onOpen, such as the auth request, go out
    // from onOpen. close, which connect also calls first, drops them all, while handleSocketClosed
    // keeps them.
    private val pendingMessages = mutableListOf<PendingPayload>()
    // Created when the handshake starts, completed by finishEncryptedTransportHandshake, and then
    // used to encrypt outgoing payloads and decrypt encrypted_frame messages. resetTransportState
    // resets it and drops it.
    private var ordinarySessionTransport: OrdinarySessionTransport? = null
    // Holds one of the three TRANSPORT_PHASE constants once the first reset has run. Before that
    // it is null, and canSendNow treats null like plaintext because it only tests for
    // awaiting_handshake.
    private var transportPhase: String? = null
    // Records the transport mode in effect. It holds the ordinary-session mode once a handshake
    // starts, and the plaintext mode after a reset or after an auth reply that selects no
    // encrypted mode.
    private var selectedTransportMode: String? = null
    // One companion for the class. SOCKET_URL is the server address that MediaHttpClient and the
    // public-link screen derive their HTTP base from as well.
    companion object {
        /**
         * BuildConfig.WEBSOCKET_URL, unless the system property meltanex.websocket.url names another
         * server (a run or a test points the app at a local one). The wss scheme makes OkHttp open
         * the socket over TLS.
         */
        val SOCKET_URL: String
            get() = System.getProperty("meltanex.websocket.url")?.takeIf { it.isNotBlank() } ?: BuildConfig.WEBSOCKET_URL
        /**
         * Set as soon as the channel init frame goes out. In this phase canSendNow holds back
         * every payload that requires encrypted transport, so those payloads wait in
         * pendingMessages until channel_ready arrives.
         */
        private const val TRANSPORT_PHASE_AWAITING_HANDSHAKE = "awaiting_handshake"
        /**
         * Set by resetTransportState and by an auth reply without the ordinary-session mode. In
         * this phase every payload goes out as plain JSON, including those marked as requiring
         * encryption.
         */
        private const val TRANSPORT_PHASE_PLAINTEXT = "plaintext"
        /**
         * Set only after completeHandshake accepts the server's channel_ready. From then on,
         * sendPendingPayload wraps every payload that requires encryption with the transport.
         */
        private const val TRANSPORT_PHASE_READY = "ready"
        /**
         * The request type for a fresh image download URL. The server replies with the same name
         * plus "_result", which onMessage routes to handleImageDownloadUrlRefreshResult.
         */
        private const val TYPE_REFRESH_IMAGE_DOWNLOAD_URL = "refresh_image_download_url"
        /**
         * The two relationship types that requestUserRelationshipList and removeUserRelationship
         * accept after trimming and lowercasing. Any other value makes them return false without
         * sending anything.
         */
        private const val RELATIONSHIP_TYPE_MUTE = "mute"
        private const val RELATIONSHIP_TYPE_BLOCK = "block"
        /**
         * The report reasons accepted by submitChannelReport and submitUserReport after trimming
         * and lowercasing. "other" is the only one that also requires non-empty text.
         */
        private const val REPORT_REASON_SPAM = "spam"
        private const val REPORT_REASON_SCAM = "scam"
        private const val REPORT_REASON_OTHER = "other"
        /**
         * Both the default and the upper bound for a relationship list page. For example, limit
         * 250 is sent as 100, while limit 30 is sent as it stands.
         */
        private const val RELATIONSHIP_MAX_LIST_LIMIT = 100
        /**
         * The maximum length of report text after trimming. Longer text makes the report methods
         * return false; they never shorten it.
         */
        private const val REPORT_MAX_TEXT_CHARS = 1_000
        /**
         * The history page size used when the caller passes none. It is equal to the cap below, so
         * a request for 80 messages is sent with limit 50.
         */
        private const val CHAT_HISTORY_DEFAULT_LIMIT = 50
        private const val CHAT_HISTORY_MAX_LIMIT = 50
    }

    // Any previous socket is torn down first, so queued payloads and transport state from an
    // earlier session never reach the new one. The "loading" state is reported before OkHttp
    // starts connecting in the background.
    fun connect() {
        close()
        onConnectionStateChanged("loading")

        // SOCKET_URL is read again on every connect, so a system property set between connections
        // takes effect on the next one.
        val request = Request.Builder()
            .url(SOCKET_URL)
            .build()

        // Each callback ignores events from a socket that has since been replaced. The socket is
        // stored under the lock that the callbacks read it under, so an onOpen that fires before
        // newWebSocket returns waits for it instead of taking its own socket for a stale one.
        synchronized(this) { webSocket = client.newWebSocket(request, object : WebSocketListener() {
            // The isConnected flag must be set before flushing, because canSendNow refuses
            // everything while it is false. Queued items, including a pending auth, therefore go
            // out before callers hear "connected".
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (!isCurrentSocket(webSocket)) return
                synchronized(this@WebSocketClient) {
                    isConnected = true
                }
                flushPendingMessages()
                onConnectionStateChanged("connected")
            }

            // Frames that are not JSON objects, or that unwrapIncomingPayload rejects, are dropped
            // without any callback. A type that matches no branch below is ignored as well.
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (!isCurrentSocket(webSocket)) return
                // runCatching swallows the parse exception, so malformed text from the server can
                // never end the listener callback.
                val json = runCatching { JSONObject(text) }.getOrNull() ?: return
                val payload = unwrapIncomingPayload(json) ?: return
                // optString gives an empty string when type is missing, and that matches no
                // branch, so such a payload is ignored.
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
                    "channel_ready" -> handleChannelReady(payload)
                    "channel_error" -> handleChannelError()
                }
            }

            // onClosing and onClosed both pass the identity check while this socket is still
            // stored, so the state callback can receive "disconnected" from each of them for the
            // same socket.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                if (!isCurrentSocket(webSocket)) return
                handleSocketClosed("disconnected")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (!isCurrentSocket(webSocket)) return
                handleSocketClosed("disconnected")
            }

            // A failure reports "connection_error" and clears the transport state, but keeps
            // pendingMessages. The reference to the socket also stays in place.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (!isCurrentSocket(webSocket)) return
                handleSocketClosed("connection_error")
            }
        }) }
    }

    // Compares by reference identity under the lock that connect uses when it stores the socket. A
    // socket from an earlier connect, or any socket after close has nulled the field, fails the
    // check.
    private fun isCurrentSocket(socket: WebSocket): Boolean = synchronized(this) { webSocket === socket }

    // Any transport from a previous login is discarded before the credentials are sent, so a new
    // handshake can only start from this request's auth_result.
    fun auth(nickname: String, password: String) {
        synchronized(this) {
            resetTransportState()
        }
        // The transport block offers only the ordinary-session mode. The server's choice comes
        // back in auth_result under transport.selectedMode, where handleAuthResult either starts
        // the handshake or stays in plaintext.
        val payload = JSONObject()
            .put("type", "auth")
            .put("nickname", nickname)
            .put("password", password)
            .put(
                "transport",
                JSONObject()
                    .put("supportedModes", JSONArray().put(OrdinarySessionProtocol.TRANSPORT_MODE_ORDINARY_SESSION_V1))
                    .put("preferEncryptedTransport", true)
            )
        // auth and register go out in plaintext (requiresEncryptedTransport = false), never held for
        // the handshake. The other requests in this class pass true.
        enqueuePayload(payload, requiresEncryptedTransport = false)
    }

    // Unlike auth, this does not reset the transport state and offers no transport block, so a
    // register reply never starts a handshake.
    fun register(nickname: String, password: String, inviteCode: String) {
        val payload = JSONObject()
            .put("type", "register")
            .put("nickname", nickname)
            .put("password", password)
            .put("inviteCode", inviteCode)
        enqueuePayload(payload, requiresEncryptedTransport = false)
    }

    // Goes through enqueuePayload, so it returns nothing and queues the query while the socket is
    // closed. The query is sent untrimmed.
    fun searchUsers(query: String) {
        val payload = JSONObject()
            .put("type", "search_users")
            .put("query", query)
        enqueuePayload(payload, requiresEncryptedTransport = true)
    }

    // Returns false for a blank channel or when not connected, and sends nothing in those cases.
    // Otherwise it returns true when the payload is held for the handshake, or the socket's send
    // result when it goes out at once. The remaining Boolean request methods use this same
    // contract.
    fun requestChannelProfile(channel: String): Boolean {
        val normalizedChannel = channel.trim()
        if (normalizedChannel.isEmpty()) return false

        val payload = JSONObject()
            .put("type", "get_channel_profile")
            .put("channel", normalizedChannel)
        return sendOrQueueWhileAwaitingHandshake(payload)
    }

    fun requestChannelPosts(
        channel: String,
        beforePostId: String? = null,
        limit: Int = 50,
    ): Boolean {
        val normalizedChannel = channel.trim()
        // Zero or negative limits are refused outright, while larger ones are clamped. For
        // example, limit 120 is sent as 50.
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
        // A negative offset or a non-positive limit returns false. The limit is then capped at 50,
        // the same as for channel posts.
        if (offset < 0 || limit <= 0) return false

        val payload = JSONObject()
            .put("type", "get_subscribed_channels")
            .put("offset", offset)
            .put("limit", limit.coerceAtMost(50))
        return sendOrQueueWhileAwaitingHandshake(payload)
    }

    // The channel is trimmed and a blank one is refused. The flag is sent as given, so the same
    // call both subscribes and unsubscribes.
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

    // All three inputs are trimmed and the reason is lowercased before any check runs. For
    // example, " Spam " with empty text passes as "spam". "OTHER" with text "   " fails because
    // the trimmed text is empty, and any text longer than 1,000 characters after trimming fails
    // too.
    fun submitChannelReport(channel: String, reason: String, text: String): Boolean {
        val normalizedChannel = channel.trim()
        val normalizedReason = reason.trim().lowercase()
        val normalizedText = text.trim()
        val allowedReasons = setOf(REPORT_REASON_SPAM, REPORT_REASON_SCAM, REPORT_REASON_OTHER)
        if (normalizedChannel.isEmpty() || normalizedReason !in allowedReasons) return false
        if (normalizedReason == REPORT_REASON_OTHER && normalizedText.isEmpty()) return false
        if (normalizedText.length > REPORT_MAX_TEXT_CHARS) return false

        val payload = JSONObject()
            .put("type", "submit_channel_report")
            .put("channel", normalizedChannel)
            .put("reason", normalizedReason)
            .put("text", normalizedText)
        return sendOrQueueWhileAwaitingHandshake(payload)
    }

    // The five argument-less getters below go through enqueuePayload. They return nothing, never
    // report a refusal, and queue while disconnected or while the handshake is pending.
    fun requestOnlineUsersSnapshot() {
        enqueuePayload(JSONObject().put("type", "get_online_users"), requiresEncryptedTransport = true)
    }

    fun requestAutoDeleteSettings() {
        enqueuePayload(JSONObject().put("type", "get_auto_delete_settings"), requiresEncryptedTransport = true)
    }

    fun requestProfileSettings() {
        enqueuePayload(JSONObject().put("type", "get_profile_settings"), requiresEncryptedTransport = true)
    }

    fun requestInviteInfo() {
        enqueuePayload(JSONObject().put("type", "get_invite_info"), requiresEncryptedTransport = true)
    }

    fun requestMyFiles() {
        enqueuePayload(JSONObject().put("type", "get_my_files"), requiresEncryptedTransport = true)
    }

    // months is sent without a range check, and the reply arrives through
    // handleAutoDeleteSettingsResult.
    fun updateAutoDeleteSettings(months: Int) {
        val payload = JSONObject()
            .put("type", "set_auto_delete_settings")
            .put("months", months)
        enqueuePayload(payload, requiresEncryptedTransport = true)
    }

    // Only the fields the caller supplies are written, so the server can tell an untouched field
    // from a cleared one. Passing both as null returns false without sending anything, and the
    // values are not trimmed.
    fun updateProfileSettings(
        bio: String? = null,
        searchVisibility: String? = null
    ): Boolean {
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

    // The type is normalised before it is checked, so "Block " becomes "block". The offset must be
    // zero or more, and the limit must be positive before it is capped at
    // RELATIONSHIP_MAX_LIST_LIMIT.
    fun requestUserRelationshipList(
        relationshipType: String,
        offset: Int = 0,
        limit: Int = RELATIONSHIP_MAX_LIST_LIMIT
    ): Boolean {
        val normalizedType = relationshipType.trim().lowercase()
        if (normalizedType != RELATIONSHIP_TYPE_MUTE &&
            normalizedType != RELATIONSHIP_TYPE_BLOCK
        ) {
            return false
        }
        if (offset < 0 || limit <= 0) return false
        return sendOrQueueWhileAwaitingHandshake(
            JSONObject()
                .put("type", "get_user_relationship_list")
                .put("relationshipType", normalizedType)
                .put("offset", offset)
                .put("limit", limit.coerceAtMost(RELATIONSHIP_MAX_LIST_LIMIT))
        )
    }

    // Both the nickname check and the type check must pass. Either failure returns false without
    // sending.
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

    // The mute flag is sent as given, so this one method both mutes and unmutes a user.
    // setUserBlock below follows the same pattern.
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

    // Applies the same rules as submitChannelReport, folded into one condition. The nickname must
    // be non-blank, the reason must be one of the three allowed values, "other" needs text, and
    // the text may have at most 1,000 characters after trimming.
    fun submitUserReport(
        nickname: String,
        reason: String,
        text: String
    ): Boolean {
        val normalizedNickname = nickname.trim()
        val normalizedReason = reason.trim().lowercase()
        val normalizedText = text.trim()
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

    // The push token is trimmed and a blank one is refused. deleteFcmToken below applies the same
    // rule before asking the server to forget the token.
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

    // Nothing here is trimmed or validated. clientMessageId is the key that handleMessageAck later
    // reports back, so the caller needs it to match the acknowledgement to this send.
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

    // The recipient is trimmed and a blank one returns false. Typing events from other users come
    // back through handleTypingUpdate.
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

    // imageData travels inside the JSON frame itself, so the whole image is encrypted with the
    // rest of the payload once the transport is ready. The server answers with image_ack, keyed by
    // clientMessageId.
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

    // clientFileId is echoed back in file_upload_result, where handleFileUploadResult hands it to
    // the callback so the caller can match the reply to this upload.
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

    // Ids are normalised before sending. For example, [" a", "a", ""] is sent as ["a"], and a list
    // that normalises to nothing returns false.
    fun deleteFiles(fileIds: List<String>): Boolean {
        val normalizedFileIds = normalizeIds(fileIds)
        if (normalizedFileIds.isEmpty()) return false
        val payload = JSONObject()
            .put("type", "file_delete")
            .put("fileIds", JSONArray(normalizedFileIds))
        return sendOrQueueWhileAwaitingHandshake(payload)
    }

    // Shares an already uploaded file by id. The acknowledgement arrives as file_link_ack, keyed
    // by clientMessageId.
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
     * enqueuePayload with requiresEncryptedTransport set. An id list that is empty after normalizeIds
     * sends nothing.
     */
    fun confirmUndeliveredMessagesReceived(serverMessageIds: List<String>) {
        val normalizedMessageIds = normalizeIds(serverMessageIds)
        if (normalizedMessageIds.isEmpty()) return
        enqueuePayload(
            JSONObject()
                .put("type", "undelivered_received")
                .put("serverMessageIds", JSONArray(normalizedMessageIds)),
            requiresEncryptedTransport = true
        )
    }

    fun requestChatHistory(
        nickname: String,
        beforeMessageId: String? = null,
        limit: Int = CHAT_HISTORY_DEFAULT_LIMIT
    ): Boolean {
        // A blank nickname or a non-positive limit returns false. Larger limits are capped at
        // CHAT_HISTORY_MAX_LIMIT.
        val normalizedNickname = nickname.trim()
        if (normalizedNickname.isEmpty() || limit <= 0) return false
        val payload = JSONObject()
            .put("type", "get_chat_history")
            .put("nickname", normalizedNickname)
            .put("limit", limit.coerceAtMost(CHAT_HISTORY_MAX_LIMIT))
        // The blank check runs before the trim, so " x " is sent as "x", while a blank or null
        // cursor is written as an explicit JSON null.
        beforeMessageId?.takeIf(String::isNotBlank)?.let { payload.put("beforeMessageId", it.trim()) } ?: payload.put("beforeMessageId", JSONObject.NULL)
        return sendOrQueueWhileAwaitingHandshake(payload)
    }

    // Confirms that images were downloaded. This is a separate message type from image_received
    // below, and both drop empty and duplicate ids first.
    fun confirmImagesDownloaded(serverImageIds: List<String>) {
        val normalizedImageIds = normalizeIds(serverImageIds)
        if (normalizedImageIds.isEmpty()) return
        enqueuePayload(
            JSONObject()
                .put("type", "image_downloaded")
                .put("serverImageIds", JSONArray(normalizedImageIds)),
            requiresEncryptedTransport = true
        )
    }

    fun confirmImagesReceived(serverImageIds: List<String>) {
        val normalizedImageIds = normalizeIds(serverImageIds)
        if (normalizedImageIds.isEmpty()) return
        enqueuePayload(
            JSONObject()
                .put("type", "image_received")
                .put("serverImageIds", JSONArray(normalizedImageIds)),
            requiresEncryptedTransport = true
        )
    }

    // The id is trimmed and a blank one returns false. The refreshed image comes back through
    // handleImageDownloadUrlRefreshResult.
    fun requestImageDownloadUrlRefresh(serverImageId: String): Boolean {
        val normalizedImageId = serverImageId.trim()
        if (normalizedImageId.isEmpty()) return false
        return sendOrQueueWhileAwaitingHandshake(
            JSONObject()
                .put("type", TYPE_REFRESH_IMAGE_DOWNLOAD_URL)
                .put("serverImageId", normalizedImageId)
        )
    }

    fun confirmFileLinksReceived(serverFileLinkIds: List<String>) {
        val normalizedFileLinkIds = normalizeIds(serverFileLinkIds)
        if (normalizedFileLinkIds.isEmpty()) return
        enqueuePayload(
            JSONObject()
                .put("type", "file_links_received")
                .put("serverFileLinkIds", JSONArray(normalizedFileLinkIds)),
            requiresEncryptedTransport = true
        )
    }

    fun registerSecretDevice(
        deviceId: String,
        identityKeyPublic: String,
        preKeyBundleJson: String
    ): Boolean {
        // Both values are trimmed first, so the isBlank checks that follow reject the same inputs
        // that isEmpty would.
        val normalizedDeviceId = deviceId.trim()
        val normalizedIdentityKeyPublic = identityKeyPublic.trim()
        if (normalizedDeviceId.isBlank() || normalizedIdentityKeyPublic.isBlank()) return false
        // A blank bundle string becomes "{}" before parsing, and the next step also replaces
        // unparsable text with an empty object. In both cases the server always receives an object
        // under preKeyBundle.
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

    // The secret-chat request methods from here to deleteSecretChat trim each id and refuse blank
    // ones. The replies arrive through the matching secret-chat handlers further down.
    fun createSecretChatRequest(nickname: String, deviceId: String): Boolean {
        val normalizedNickname = nickname.trim()
        val normalizedDeviceId = deviceId.trim()
        if (normalizedNickname.isEmpty() || normalizedDeviceId.isEmpty()) return false

        return sendOrQueueWhileAwaitingHandshake(
            JSONObject()
                .put("type", "secret_chat_request_create")
                .put("nickname", normalizedNickname)
                .put("deviceId", normalizedDeviceId)
        )
    }

    // Takes no arguments and so never fails validation. It returns false only when not connected,
    // or when the socket's send fails.
    fun requestSecretChatRequests(): Boolean {
        return sendOrQueueWhileAwaitingHandshake(JSONObject().put("type", "get_secret_chat_requests"))
    }

    fun acceptSecretChatRequest(requestId: String, deviceId: String): Boolean {
        val normalizedRequestId = requestId.trim()
        val normalizedDeviceId = deviceId.trim()
        if (normalizedRequestId.isEmpty() || normalizedDeviceId.isEmpty()) return false

        return sendOrQueueWhileAwaitingHandshake(
            JSONObject()
                .put("type", "secret_chat_request_accept")
                .put("requestId", normalizedRequestId)
                .put("deviceId", normalizedDeviceId)
        )
    }

    fun declineSecretChatRequest(requestId: String): Boolean {
        val normalizedRequestId = requestId.trim()
        if (normalizedRequestId.isEmpty()) return false

        return sendOrQueueWhileAwaitingHandshake(
            JSONObject()
                .put("type", "secret_chat_request_decline")
                .put("requestId", normalizedRequestId)
        )
    }

    fun requestSecretChats(deviceId: String): Boolean {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isEmpty()) return false

        return sendOrQueueWhileAwaitingHandshake(
            JSONObject()
                .put("type", "get_secret_chats")
                .put("deviceId", normalizedDeviceId)
        )
    }

    fun requestPendingSecretMessages(deviceId: String): Boolean {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isEmpty()) return false

        return sendOrQueueWhileAwaitingHandshake(
            JSONObject()
                .put("type", "get_pending_secret_messages")
                .put("deviceId", normalizedDeviceId)
        )
    }

    fun deleteSecretChat(secretChatId: String, deviceId: String): Boolean {
        val normalizedSecretChatId = secretChatId.trim()
        val normalizedDeviceId = deviceId.trim()
        if (normalizedSecretChatId.isEmpty() || normalizedDeviceId.isEmpty()) return false

        return sendOrQueueWhileAwaitingHandshake(
            JSONObject()
                .put("type", "secret_chat_delete")
                .put("secretChatId", normalizedSecretChatId)
                .put("deviceId", normalizedDeviceId)
        )
    }

    // The ciphertext is produced elsewhere; this class only trims it and forwards it, and it never
    // reads the content. The acknowledgement comes back as secret_message_ack.
    fun sendSecretMessage(
        secretChatId: String,
        clientMessageId: String,
        ciphertext: String,
        sentAt: Long,
    ): Boolean {
        val normalizedSecretChatId = secretChatId.trim()
        val normalizedClientMessageId = clientMessageId.trim()
        val normalizedCiphertext = ciphertext.trim()
        if (
            normalizedSecretChatId.isEmpty() ||
            normalizedClientMessageId.isEmpty() ||
            normalizedCiphertext.isEmpty()
        ) {
            return false
        }

        return sendOrQueueWhileAwaitingHandshake(
            JSONObject()
                .put("type", "secret_message_send")
                .put("secretChatId", normalizedSecretChatId)
                .put("clientMessageId", normalizedClientMessageId)
                .put("ciphertext", normalizedCiphertext)
                .put("sentAt", sentAt)
        )
    }

    // Both secret-side confirmations need a non-blank device id and at least one id that survives
    // normalisation. They go out through enqueuePayload with no return value.
    fun confirmSecretMessagesReceived(deviceId: String, serverSecretMessageIds: List<String>) {
        val normalizedDeviceId = deviceId.trim()
        val normalizedServerSecretMessageIds = normalizeIds(serverSecretMessageIds)
        if (normalizedDeviceId.isEmpty() || normalizedServerSecretMessageIds.isEmpty()) return

        enqueuePayload(
            JSONObject()
                .put("type", "secret_messages_received")
                .put("deviceId", normalizedDeviceId)
                .put("serverSecretMessageIds", JSONArray(normalizedServerSecretMessageIds)),
            requiresEncryptedTransport = true
        )
    }

    fun confirmSecretChatClosuresReceived(deviceId: String, secretChatIds: List<String>) {
        val normalizedDeviceId = deviceId.trim()
        val normalizedSecretChatIds = normalizeIds(secretChatIds)
        if (normalizedDeviceId.isEmpty() || normalizedSecretChatIds.isEmpty()) return

        enqueuePayload(
            JSONObject()
                .put("type", "secret_chat_closures_received")
                .put("deviceId", normalizedDeviceId)
                .put("secretChatIds", JSONArray(normalizedSecretChatIds)),
            requiresEncryptedTransport = true
        )
    }

    // The state is cleared under the lock before the socket is dropped. Once the field is null,
    // the socket's own close callbacks fail isCurrentSocket, so a deliberate close reports no
    // "disconnected" state.
    fun close() {
        synchronized(this) {
            isConnected = false
            pendingMessages.clear()
            resetTransportState()
        }
        // Code 1000 asks for a normal close handshake, unlike the immediate cancel used by
        // handleChannelError.
        webSocket?.close(1000, null)
        webSocket = null
    }

    // Resets the transport, so the next session must authenticate and run the handshake again. The
    // pending queue is kept.
    private fun handleSocketClosed(state: String) {
        synchronized(this) {
            isConnected = false
            resetTransportState()
        }
        onConnectionStateChanged(state)
    }

    // Reports "connection_error" first, then cancels the socket and drops it. Because the field is
    // then null, the onFailure that the cancel triggers fails isCurrentSocket and reports nothing
    // more.
    private fun handleChannelError() {
        handleSocketClosed("connection_error")
        webSocket?.cancel()
        webSocket = null
    }

    // Frames of any other type pass through unchanged, even in the ready phase. An encrypted_frame
    // that arrives with no transport, or that fails to decrypt, triggers handleChannelError and is
    // dropped.
    private fun unwrapIncomingPayload(outerJson: JSONObject): JSONObject? {
        if (outerJson.optString("type") != "encrypted_frame") return outerJson

        // The transport reference is read under the lock, and decryption then runs outside it.
        val transport = synchronized(this) { ordinarySessionTransport }
            ?: run {
                handleChannelError()
                return null
            }
        return try {
            transport.decrypt(outerJson)
        } catch (_: ChannelTransportException) {
            handleChannelError()
            null
        }
    }

    // If canSendNow allows it, the payload is sent at once and never queued, whatever
    // sendPendingPayload returns. Otherwise it is appended to the end of pendingMessages to wait
    // for the next flush.
    @Synchronized
    private fun enqueuePayload(payload: JSONObject, requiresEncryptedTransport: Boolean) {
        val pendingPayload = PendingPayload(payload, requiresEncryptedTransport)
        if (canSendNow(pendingPayload)) {
            sendPendingPayload(pendingPayload)
            return
        }

        pendingMessages.add(pendingPayload)
    }

    // Differs from enqueuePayload in two ways. It refuses, without queueing, whenever isConnected
    // is false, and it reports the outcome: true when held for the handshake, otherwise the
    // socket's send result.
    private fun sendOrQueueWhileAwaitingHandshake(payload: JSONObject): Boolean {
        synchronized(this) {
            if (!isConnected) return false
            val pendingPayload = PendingPayload(payload, requiresEncryptedTransport = true)
            return if (canSendNow(pendingPayload)) {
                sendPendingPayload(pendingPayload)
            } else {
                pendingMessages.add(pendingPayload)
                true
            }
        }
    }

    // Runs from onOpen and after channel_ready. Each entry is retried in order. Entries that still
    // cannot go, or whose send returns false, are kept in their original order for the next flush.
    @Synchronized
    private fun flushPendingMessages() {
        if (pendingMessages.isEmpty()) return

        val stillPending = mutableListOf<PendingPayload>()
        pendingMessages.forEach { payload ->
            if (!canSendNow(payload) || !sendPendingPayload(payload)) {
                stillPending.add(payload)
            }
        }
        pendingMessages.clear()
        pendingMessages.addAll(stillPending)
    }

    // requiresEncryptedTransport holds a payload back only while the handshake is pending. In the
    // plaintext phase, or while the phase is still null, such a payload is sent as plain JSON.
    private fun canSendNow(pendingPayload: PendingPayload): Boolean {
        synchronized(this) {
            if (!isConnected || webSocket == null) return false
            if (!pendingPayload.requiresEncryptedTransport) return true
            return transportPhase != TRANSPORT_PHASE_AWAITING_HANDSHAKE
        }
    }

    // Only payloads that require encryption are wrapped, and only in the ready phase.
    // Plaintext-only payloads such as auth stay raw even then. The return value is whether OkHttp
    // accepted the frame.
    @Synchronized
    private fun sendPendingPayload(pendingPayload: PendingPayload): Boolean {
        val activeSocket = webSocket ?: return false
        val payloadToSend = if (pendingPayload.requiresEncryptedTransport && transportPhase == TRANSPORT_PHASE_READY) {
            val transport = ordinarySessionTransport ?: return false
            transport.encrypt(pendingPayload.payload)
        } else {
            pendingPayload.payload
        }

        return activeSocket.send(payloadToSend.toString())
    }

    // This must run after authorizedNickname is set. The phase becomes awaiting_handshake before
    // the init frame is sent, so any request issued from then on waits in the queue instead of
    // going out in plaintext.
    @Synchronized
    private fun startEncryptedTransportHandshake() {
        val nickname = authorizedNickname ?: throw ChannelTransportException("unauthorized")
        val transport = OrdinarySessionTransport(nickname)
        ordinarySessionTransport = transport
        transportPhase = TRANSPORT_PHASE_AWAITING_HANDSHAKE
        selectedTransportMode = OrdinarySessionProtocol.TRANSPORT_MODE_ORDINARY_SESSION_V1
        // The init frame is marked as not requiring encryption, so it goes out raw even though the
        // phase now blocks encrypted payloads. Its send result is not checked.
        sendPendingPayload(PendingPayload(transport.buildChannelInit(), false))
    }

    @Synchronized
    private fun finishEncryptedTransportHandshake(channelReady: JSONObject) {
        // Throws when no handshake was started. The phase becomes ready only if completeHandshake
        // returns normally, and any exception it throws reaches handleChannelReady.
        val transport = ordinarySessionTransport ?: throw ChannelTransportException("handshake_not_started")
        transport.completeHandshake(channelReady)
        transportPhase = TRANSPORT_PHASE_READY
    }

    // Runs on close, on socket loss and before each auth, always under the monitor. It resets the
    // old transport before dropping it and puts the phase back to plaintext.
    @Synchronized
    private fun resetTransportState() {
        selectedTransportMode = OrdinarySessionProtocol.TRANSPORT_MODE_PLAINTEXT
        transportPhase = TRANSPORT_PHASE_PLAINTEXT
        authorizedNickname = null
        ordinarySessionTransport?.reset()
        ordinarySessionTransport = null
    }

    // Trims each id, drops empty ones and keeps only the first of any duplicates, in the original
    // order. For example, [" b", "a", "b"] becomes ["b", "a"].
    private fun normalizeIds(ids: List<String>): List<String> {
        return ids
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
    }

    // A reply without status is ignored. Only "success" changes the transport state. Every other
    // status goes straight to the callback and leaves the phase as auth left it, which is
    // plaintext.
    private fun handleAuthResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return

        if (status == "success") {
            synchronized(this) {
                // An empty nickname is stored as null. With the ordinary-session mode selected,
                // startEncryptedTransportHandshake then throws "unauthorized", and that ends in a
                // channel error.
                authorizedNickname = json.optString("nickname").takeIf { it.isNotEmpty() }
                // A missing transport object or a missing selectedMode gives an empty string,
                // which takes the plaintext branch below.
                val mode = json.optJSONObject("transport")?.optString("selectedMode").orEmpty()
                if (mode == OrdinarySessionProtocol.TRANSPORT_MODE_ORDINARY_SESSION_V1) {
                    try {
                        startEncryptedTransportHandshake()
                    } catch (_: ChannelTransportException) {
                        handleChannelError()
                        // A failed handshake start returns before onAuthResult runs, so the caller
                        // sees only the "connection_error" state and no auth result.
                        return
                    }
                } else {
                    selectedTransportMode = OrdinarySessionProtocol.TRANSPORT_MODE_PLAINTEXT
                    transportPhase = TRANSPORT_PHASE_PLAINTEXT
                    ordinarySessionTransport?.reset()
                    ordinarySessionTransport = null
                }
            }
        }
        // A missing capabilities object makes both capability flags false.
        val capabilities = json.optJSONObject("capabilities")

        // optInt and optLong return 0 for missing keys, so the takeIf checks turn absent or zero
        // counts and times into null. Strings such as bio are passed through even when empty.
        onAuthResult(
            status,
            json.optInt("deleteAfterMonths").takeIf { it > 0 },
            json.toInviteInfo(),
            json.optString("mediaAuthToken").takeIf { it.isNotEmpty() },
            json.optLong("mediaAuthExpiresAt").takeIf { it > 0L },
            json.optString("latestAppVersion").takeIf { it.isNotEmpty() },
            json.optString("bio"),
            json.optString("searchVisibility"),
            json.optBoolean("isVerified"),
            json.optBoolean("isBanned"),
            json.optNullableLong("bannedUntil"),
            json.optString("banReason"),
            capabilities?.optBoolean("normalChatHistory") == true,
            capabilities?.optBoolean("secretChats") == true
        )
        // This request is queued behind the handshake when the encrypted mode was chosen, and it
        // goes out encrypted once channel_ready triggers the flush.
        if (status == "success") requestAutoDeleteSettings()
    }

    // Flushing after the phase turns ready makes every payload held during the handshake go out
    // encrypted. A failed completion ends in a channel error and flushes nothing.
    private fun handleChannelReady(json: JSONObject) {
        try {
            finishEncryptedTransportHandshake(json)
        } catch (_: ChannelTransportException) {
            handleChannelError()
            return
        }
        flushPendingMessages()
    }

    // Like most result handlers below, this drops any reply that lacks a status. Optional fields
    // turn into null when they are empty.
    private fun handleRegisterResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onRegisterResult(status, json.toInviteInfo())
    }

    private fun handleInviteInfoResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isNotEmpty()) {
            onInviteInfoResult(status, json.optString("errorCode").takeIf { it.isNotEmpty() }, json.toInviteInfo())
        }
    }

    // Entries in files that are not objects, or that fail toStoredFile's checks, are left out of
    // the list.
    private fun handleMyFilesResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onMyFilesResult(status, json.optString("errorCode").takeIf { it.isNotEmpty() }, json.optFiles())
    }

    private fun handleFileUploadResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onFileUploadResult(
            status,
            json.optString("clientFileId").takeIf { it.isNotEmpty() },
            json.optJSONObject("file")?.toStoredFile(),
            json.optString("errorCode").takeIf { it.isNotEmpty() }
        )
    }

    // optInt returns 0 for a missing deletedCount, and 0 passes the >= 0 check, so an absent count
    // reaches the callback as 0 rather than null.
    private fun handleFileDeleteResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onFileDeleteResult(
            status,
            json.optInt("deletedCount").takeIf { it >= 0 },
            json.optString("errorCode").takeIf { it.isNotEmpty() }
        )
    }

    // A reply missing either clientMessageId or status is dropped. Without the id, the caller
    // could not match the acknowledgement to its send.
    private fun handleImageAck(json: JSONObject) {
        val clientMessageId = json.optString("clientMessageId")
        val status = json.optString("status")
        if (clientMessageId.isEmpty() || status.isEmpty()) return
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

    // Images that fail toIncomingServerImage's checks are dropped without any callback.
    private fun handleImageNew(json: JSONObject) {
        json.toIncomingServerImage()?.let(onImageNew)
    }

    // A missing images array still produces a callback, with an empty list. Entries that are not
    // objects or fail validation are skipped one by one.
    private fun handleUndeliveredImages(json: JSONObject) {
        val array = json.optJSONArray("images") ?: JSONArray()
        val images = buildList {
            for (index in 0 until array.length()) {
                val imageJson = array.optJSONObject(index) ?: continue
                imageJson.toIncomingServerImage()?.let(::add)
            }
        }
        onUndeliveredImages(images)
    }

    // The refreshed image is read from a nested image object. The serverImageId at the top level
    // is reported separately, so the caller still learns which image failed when image is missing.
    private fun handleImageDownloadUrlRefreshResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onImageDownloadUrlRefreshResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optString("serverImageId").takeIf { it.isNotEmpty() },
            json.optJSONObject("image")?.toIncomingServerImage()
        )
    }

    // Same rule as handleImageAck: both clientMessageId and status are required. downloadPath is
    // passed only when the server includes one.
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

    // Works like handleUndeliveredImages, reading the links array and skipping entries that do not
    // validate.
    private fun handleUndeliveredFileLinks(json: JSONObject) {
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
        // Search is the only handler here that defaults a missing status, to "success", instead of
        // dropping the reply.
        val status = json.optString("status").ifEmpty { "success" }
        val usersArray = json.optJSONArray("users")
        val results = mutableListOf<UserSearchResult>()
        // Users come first and channels after, so callers see all user matches ahead of channel
        // matches. A user entry takes its nickname from the "nickname" field. Entries that are not
        // objects, or that have an empty nickname, are skipped.
        if (usersArray != null) {
            for (index in 0 until usersArray.length()) {
                val item = usersArray.optJSONObject(index)
                val username = item?.optString("nickname").orEmpty()
                if (username.isNotEmpty()) {
                    results += UserSearchResult(
                        nickname = username,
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
                    // Channel results reuse UserSearchResult with entityType "channel". The handle
                    // goes into nickname and bio stays empty, so consumers must check the type before
                    // reading the channel fields.
                    results += UserSearchResult(
                        nickname = handle,
                        bio = "",
                        entityType = "channel",
                        title = item.optString("title"),
                        description = item.optString("description"),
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

    // org.json can return the text "null" for a JSON null, so that string is treated the same as a
    // missing cursor. The result is null, and the caller has no further page cursor.
    private fun handleChannelPostsResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onChannelPostsResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optString("channel").takeIf { it.isNotEmpty() },
            json.optChannelPosts(),
            json.optBoolean("hasMore"),
            json.optString("nextBeforePostId").takeIf { it.isNotEmpty() && it != "null" }
        )
    }

    // nextOffset becomes null when the key is missing or is JSON null. Any other number, including
    // 0, is passed through unchanged.
    private fun handleSubscribedChannelsResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onSubscribedChannelsResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optChannels(),
            json.optBoolean("hasMore"),
            json.optNullableInt("nextOffset")
        )
    }

    // The subscription, mute and profile replies all read their channel from a nested channel
    // object. A reply without one, or with a blank handle, passes null.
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

    // A retryAfterSeconds or nextAllowedAt of zero or less, including a missing value read as 0,
    // is reported as null.
    private fun handleChannelReportResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onChannelReportResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optString("channel").takeIf { it.isNotEmpty() },
            json.optInt("retryAfterSeconds").takeIf { it > 0 },
            json.optLong("nextAllowedAt").takeIf { it > 0L }
        )
    }

    // The settings are read from the top level of the reply, not from a nested object. They are
    // null unless both nickname and searchVisibility are present.
    private fun handleProfileSettingsResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onProfileSettingsResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.toProfileSettings()
        )
    }

    // The nickname is passed on its own as well as inside the profile, so the caller still learns
    // which user a failed lookup was for.
    private fun handleUserProfileResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onUserProfileResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optString("nickname").takeIf { it.isNotEmpty() },
            json.toUserProfile()
        )
    }

    // toUserRelationship returns null unless all four boolean keys are present, so a partial reply
    // gives the caller no relationship rather than false defaults.
    private fun handleUserRelationshipResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onUserRelationshipResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.toUserRelationship()
        )
    }

    // Items missing a nickname or a positive createdAt are dropped from the list, and the paging
    // values follow the same rules as the channel lists.
    private fun handleUserRelationshipListResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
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

    private fun handleRemoveUserRelationshipResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onRemoveUserRelationshipResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optString("relationshipType").takeIf { it.isNotEmpty() },
            json.toUserRelationship(),
            json.optInt("retryAfterSeconds").takeIf { it > 0 }
        )
    }

    // isMuted is read with optBoolean, so a missing key is reported as false.
    private fun handleUserReportResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onUserReportResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optString("nickname").takeIf { it.isNotEmpty() },
            json.optBoolean("isMuted"),
            json.optInt("retryAfterSeconds").takeIf { it > 0 },
            json.optLong("nextAllowedAt").takeIf { it > 0L }
        )
    }

    // A month count of zero or less, or a missing one, becomes null.
    private fun handleAutoDeleteSettingsResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onAutoDeleteSettingsResult(
            status,
            json.optInt("deleteAfterMonths").takeIf { it > 0 }
        )
    }

    // A missing users array produces an empty snapshot, which still reaches the callback. Empty
    // entries are skipped.
    private fun handleOnlineUsersSnapshot(json: JSONObject) {
        val usersJson = json.optJSONArray("users") ?: JSONArray()
        val nicknames = mutableListOf<String>()
        for (index in 0 until usersJson.length()) {
            val nickname = usersJson.optString(index)
            if (nickname.isNotEmpty()) {
                nicknames.add(nickname)
            }
        }
        onOnlineUsersSnapshot(nicknames)
    }

    // The key must be present, so a reply missing isOnline is dropped rather than read as offline.
    // handleTypingUpdate below applies the same rule to isTyping.
    private fun handlePresenceUpdate(json: JSONObject) {
        val nickname = json.optString("nickname")
        if (nickname.isEmpty() || !json.has("isOnline")) return

        onPresenceChanged(nickname, json.optBoolean("isOnline"))
    }

    private fun handleTypingUpdate(json: JSONObject) {
        val from = json.optString("from")
        if (from.isEmpty() || !json.has("isTyping")) return

        onTypingUpdate(from, json.optBoolean("isTyping"))
    }

    // Optional fields that are empty or zero become null. Only clientMessageId and status are
    // required.
    private fun handleMessageAck(json: JSONObject) {
        val clientMessageId = json.optString("clientMessageId")
        val status = json.optString("status")
        if (clientMessageId.isEmpty() || status.isEmpty()) return

        onMessageAck(
            clientMessageId,
            status,
            json.optString("serverMessageId").takeIf { it.isNotEmpty() },
            json.optLong("serverReceivedAt").takeIf { it > 0L },
            json.optString("deliveryStatus").takeIf { it.isNotEmpty() },
            json.optString("errorCode").takeIf { it.isNotEmpty() }
        )
    }

    // A message with an empty sender, text or server id, or with a zero timestamp, is dropped
    // without a callback. Only clientMessageId may be absent.
    private fun handleMessageNew(json: JSONObject) {
        val from = json.optString("from")
        val text = json.optString("text")
        val serverMessageId = json.optString("serverMessageId")
        val clientMessageId = json.optString("clientMessageId").takeIf { it.isNotEmpty() }
        val sentAt = json.optLong("sentAt")
        val serverReceivedAt = json.optLong("serverReceivedAt")
        if (from.isEmpty() || text.isEmpty() || serverMessageId.isEmpty() || sentAt == 0L || serverReceivedAt == 0L) return

        onMessageNew(from, text, clientMessageId, serverMessageId, sentAt, serverReceivedAt)
    }

    // Undelivered messages may lack a recipient, so the recipient is not required here, unlike in
    // history pages.
    private fun handleUndeliveredMessages(json: JSONObject) {
        onUndeliveredMessages(json.optIncomingServerMessages(requireTo = false))
    }

    private fun handleChatHistoryResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return

        // A page is built only for a "success" reply that names the peer. Any other reply passes a
        // null page together with its status and errorCode.
        val historyPage = if (status == "success") {
            val nickname = json.optString("nickname").takeIf { it.isNotEmpty() }
            if (nickname != null) {
                val messages = json.optIncomingServerMessages(requireTo = true)
                val hasMore = json.optBoolean("hasMore")
                // The literal "null" is ignored here for the same reason as the channel-post
                // cursor: it marks the last page.
                val nextBeforeMessageId = json.optString("nextBeforeMessageId")
                    .takeIf { it.isNotEmpty() && it != "null" }

                ChatHistoryPage(
                    nickname = nickname,
                    messages = messages,
                    hasMore = hasMore,
                    nextBeforeMessageId = nextBeforeMessageId
                )
            } else {
                null
            }
        } else {
            null
        }

        onChatHistoryResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            historyPage
        )
    }

    // The device is null when the nested object is missing, or when it lacks a deviceId or
    // identityKeyPublic.
    private fun handleSecretDeviceRegisterResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return

        onSecretDeviceRegisterResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optJSONObject("device")?.toSecretDeviceInfo()
        )
    }

    private fun handleSecretChatRequestResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return

        onSecretChatRequestResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optJSONObject("request")?.toSecretChatRequestInfo()
        )
    }

    private fun handleSecretChatRequestNew(json: JSONObject) {
        // The request is read from a nested request object first. If that is missing or
        // incomplete, the fields are read from the event's top level, and a request is reported
        // only if one of the two is complete.
        val request = json.optJSONObject("request")?.toSecretChatRequestInfo() ?: json.toSecretChatRequestInfo()
        if (request != null) {
            onSecretChatRequestNew(request)
        }
    }

    // Incoming and outgoing requests are read from separate arrays. A missing array gives an empty
    // list, and invalid entries are skipped.
    private fun handleSecretChatRequestsResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return

        onSecretChatRequestsResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optSecretChatRequests("incoming"),
            json.optSecretChatRequests("outgoing")
        )
    }

    private fun handleSecretChatAcceptResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return

        onSecretChatAcceptResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optString("requestId").takeIf { it.isNotEmpty() },
            json.optJSONObject("secretChat")?.toSecretChatInfo()
        )
    }

    private fun handleSecretChatStarted(json: JSONObject) {
        // Uses the same fallback as new requests: the nested secretChat object first, then the
        // event's top level.
        val secretChat = json.optJSONObject("secretChat")?.toSecretChatInfo() ?: json.toSecretChatInfo()
        if (secretChat != null) {
            onSecretChatStarted(secretChat)
        }
    }

    private fun handleSecretChatDeclineResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return

        onSecretChatDeclineResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optString("requestId").takeIf { it.isNotEmpty() }
        )
    }

    // No status is required here; the callback fires even when requestId is missing, in which case
    // it receives null.
    private fun handleSecretChatRequestDeclined(json: JSONObject) {
        onSecretChatRequestDeclined(json.optString("requestId").takeIf { it.isNotEmpty() })
    }

    private fun handleSecretChatsResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return

        onSecretChatsResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optSecretChats(),
            json.optSecretChatClosures()
        )
    }

    private fun handleSecretChatDeleteResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return

        // Fields that the nested chat lacks, such as status or closedAt, are copied in from the
        // outer event before parsing. Without a nested chat, the top-level fields are parsed
        // instead.
        val secretChat = json.optJSONObject("secretChat")
            ?.mergedWithSecretChatEvent(json)
            ?.toSecretChatInfo()
            ?: json.toSecretChatInfo()

        onSecretChatDeleteResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optString("secretChatId").takeIf { it.isNotEmpty() },
            secretChat
        )
    }

    private fun handleSecretChatClosed(json: JSONObject) {
        val secretChat = json.optJSONObject("secretChat")
            ?.mergedWithSecretChatEvent(json)
            ?.toSecretChatInfo()
            ?: json.toSecretChatInfo()
        if (secretChat != null) {
            onSecretChatClosed(secretChat)
        }
    }

    // Only status is required. Every other field, the ids included, may be null in the
    // acknowledgement.
    private fun handleSecretMessageAck(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return

        onSecretMessageAck(
            SecretMessageAck(
                status = status,
                errorCode = json.optString("errorCode").takeIf { it.isNotEmpty() },
                deliveryStatus = json.optString("deliveryStatus").takeIf { it.isNotEmpty() },
                secretChatId = json.optString("secretChatId").takeIf { it.isNotEmpty() },
                clientMessageId = json.optString("clientMessageId").takeIf { it.isNotEmpty() },
                serverSecretMessageId = json.optString("serverSecretMessageId").takeIf { it.isNotEmpty() },
                sentAt = json.optLong("sentAt").takeIf { it > 0L },
                serverReceivedAt = json.optLong("serverReceivedAt").takeIf { it > 0L },
                expiresAt = json.optLong("expiresAt").takeIf { it > 0L }
            )
        )
    }

    // An envelope missing any required field or timestamp is dropped without a callback.
    private fun handleSecretMessageNew(json: JSONObject) {
        val envelope = json.toSecretMessageEnvelope() ?: return
        onSecretMessageNew(envelope)
    }

    private fun handlePendingSecretMessagesResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return

        // hasMore tells the caller to fetch again, and the envelopes follow the same rules as
        // single new messages.
        onPendingSecretMessagesResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optSecretMessageEnvelopes(),
            json.optBoolean("hasMore")
        )
    }

    private fun handleSecretMessagesReceivedResult(json: JSONObject) {
        // ifEmpty with return leaves the handler on an empty status, the same effect as the
        // explicit checks used elsewhere.
        val status = json.optString("status").ifEmpty { return }
        onSecretMessagesReceivedResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optInt("deletedCount").takeIf { it >= 0 },
        )
    }

    private fun handleSecretChatClosuresReceivedResult(json: JSONObject) {
        val status = json.optString("status").ifEmpty { return }
        onSecretChatClosuresReceivedResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optInt("deletedCount").takeIf { it >= 0 },
        )
    }

    // Each entry needs a server id, a sender, text and two non-zero timestamps, plus a recipient
    // when requireTo is set. A missing recipient is stored as null.
    private fun JSONObject.optIncomingServerMessages(requireTo: Boolean): List<IncomingServerMessage> {
        val array = optJSONArray("messages") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.optJSONObject(index) ?: continue
                val serverMessageId = value.optString("serverMessageId")
                val senderNickname = value.optString("from")
                val recipientNickname = value.optString("to")
                val text = value.optString("text")
                val sentAt = value.optLong("sentAt")
                val serverReceivedAt = value.optLong("serverReceivedAt")
                if (
                    serverMessageId.isEmpty() ||
                    senderNickname.isEmpty() ||
                    (requireTo && recipientNickname.isEmpty()) ||
                    text.isEmpty() ||
                    sentAt == 0L ||
                    serverReceivedAt == 0L
                ) {
                    continue
                }
                add(
                    IncomingServerMessage(
                        serverMessageId = serverMessageId,
                        clientMessageId = value.optString("clientMessageId").takeIf { it.isNotEmpty() },
                        from = senderNickname,
                        to = recipientNickname.takeIf { it.isNotEmpty() },
                        text = text,
                        sentAt = sentAt,
                        serverReceivedAt = serverReceivedAt,
                    ),
                )
            }
        }
    }

    private fun JSONObject.toInviteInfo(): InviteInfo? {
        // The -1 defaults make missing counts fail the checks. usesLeft 0 is valid, for an invite
        // that has been used up, while maxUses must be at least 1. For example, usesLeft 0 with
        // maxUses 5 gives an invite, and maxUses 0 gives null.
        val inviteCode = optString("inviteCode").takeIf { it.isNotEmpty() } ?: return null
        val inviteCodeUsesLeft = optInt("inviteCodeUsesLeft", -1)
        val inviteCodeMaxUses = optInt("inviteCodeMaxUses", -1)
        if (inviteCodeUsesLeft < 0 || inviteCodeMaxUses <= 0) return null
        return InviteInfo(
            code = inviteCode,
            usesLeft = inviteCodeUsesLeft,
            maxUses = inviteCodeMaxUses,
        )
    }

    private fun JSONObject.toSecretDeviceInfo(): SecretDeviceInfo? {
        // deviceId and identityKeyPublic are required. The bundle is re-serialised to a string,
        // becoming "{}" when missing, and updatedAt defaults to 0.
        val deviceId = optString("deviceId").takeIf { it.isNotEmpty() } ?: return null
        val identityKeyPublic = optString("identityKeyPublic").takeIf { it.isNotEmpty() } ?: return null
        val preKeyBundle = optJSONObject("preKeyBundle")?.toString() ?: "{}"
        return SecretDeviceInfo(
            deviceId = deviceId,
            identityKeyPublic = identityKeyPublic,
            preKeyBundleJson = preKeyBundle,
            updatedAt = optLong("updatedAt").takeIf { it > 0L } ?: 0L,
        )
    }

    // All three of requestId, requesterNickname and targetNickname are required. A blank status
    // becomes "pending", and createdAt defaults to 0 while expiresAt is null when missing.
    private fun JSONObject.toSecretChatRequestInfo(): SecretChatRequestInfo? {
        val requestId = optString("requestId").takeIf { it.isNotEmpty() } ?: return null
        val requesterNickname = optString("requesterNickname").takeIf { it.isNotEmpty() } ?: return null
        val targetNickname = optString("targetNickname").takeIf { it.isNotEmpty() } ?: return null
        return SecretChatRequestInfo(
            requestId = requestId,
            requesterNickname = requesterNickname,
            requesterDeviceId = optString("requesterDeviceId").takeIf { it.isNotEmpty() },
            targetNickname = targetNickname,
            status = optString("status").ifBlank { "pending" },
            createdAt = optLong("createdAt").takeIf { it > 0L } ?: 0L,
            expiresAt = optLong("expiresAt").takeIf { it > 0L },
        )
    }

    private fun JSONObject.optSecretChatRequests(key: String): List<SecretChatRequestInfo> {
        val array = optJSONArray(key) ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.optJSONObject(index) ?: continue
                value.toSecretChatRequestInfo()?.let(::add)
            }
        }
    }

    // Each peer field is looked up in order: the peer object, then peer.device, then flat fields
    // prefixed with peer. The bundle also falls back to a JSON string field, and a blank status
    // becomes "active".
    private fun JSONObject.toSecretChatInfo(): SecretChatInfo? {
        val secretChatId = optString("secretChatId").takeIf { it.isNotEmpty() } ?: return null
        val peerObject = optJSONObject("peer")
        val deviceObject = peerObject?.optJSONObject("device")
        val peerIdentityKeyPublic = peerObject?.optString("identityKeyPublic")?.takeIf { it.isNotEmpty() }
            ?: deviceObject?.optString("identityKeyPublic")?.takeIf { it.isNotEmpty() }
            ?: optString("peerIdentityKeyPublic").takeIf { it.isNotEmpty() }
        val peerPreKeyBundle = peerObject?.optJSONObject("preKeyBundle")?.toString()
            ?: deviceObject?.optJSONObject("preKeyBundle")?.toString()
            ?: optJSONObject("peerPreKeyBundle")?.toString()
            ?: optString("peerPreKeyBundleJson").takeIf { it.isNotEmpty() }
        return SecretChatInfo(
            secretChatId = secretChatId,
            status = optString("status").ifBlank { "active" },
            peerNickname = peerObject?.optString("nickname")?.takeIf { it.isNotEmpty() }
                ?: optString("peerNickname").takeIf { it.isNotEmpty() },
            peerDeviceId = peerObject?.optString("deviceId")?.takeIf { it.isNotEmpty() }
                ?: deviceObject?.optString("deviceId")?.takeIf { it.isNotEmpty() }
                ?: optString("peerDeviceId").takeIf { it.isNotEmpty() },
            peerIdentityKeyPublic = peerIdentityKeyPublic,
            peerPreKeyBundleJson = peerPreKeyBundle,
            closedByNickname = optString("closedByNickname").takeIf { it.isNotEmpty() },
            closedAt = optLong("closedAt").takeIf { it > 0L },
            systemEvent = optString("systemEvent").takeIf { it.isNotEmpty() },
            createdAt = optLong("createdAt").takeIf { it > 0L },
            updatedAt = optLong("updatedAt").takeIf { it > 0L },
        )
    }

    // Copies the object by re-parsing its text, so the received event is never changed. Only keys
    // that the nested object lacks are filled, so its own values always win over the event's.
    private fun JSONObject.mergedWithSecretChatEvent(event: JSONObject): JSONObject {
        val merged = JSONObject(toString())
        listOf("secretChatId", "status", "closedByNickname", "closedAt", "systemEvent").forEach { key ->
            if (!merged.has(key) && event.has(key)) {
                merged.put(key, event.opt(key))
            }
        }
        return merged
    }

    private fun JSONObject.optSecretChats(): List<SecretChatInfo> {
        val array = optJSONArray("chats") ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.optJSONObject(index) ?: continue
                value.toSecretChatInfo()?.let(::add)
            }
        }
    }

    // Only secretChatId is required. A blank status becomes "closed", and the remaining fields are
    // null when missing or not positive.
    private fun JSONObject.toSecretChatClosureInfo(): SecretChatClosureInfo? {
        val secretChatId = optString("secretChatId").takeIf { it.isNotEmpty() } ?: return null
        return SecretChatClosureInfo(
            secretChatId = secretChatId,
            status = optString("status").ifBlank { "closed" },
            closedByNickname = optString("closedByNickname").takeIf { it.isNotEmpty() },
            closedAt = optLong("closedAt").takeIf { it > 0L },
            systemEvent = optString("systemEvent").takeIf { it.isNotEmpty() },
            createdAt = optLong("createdAt").takeIf { it > 0L },
            expiresAt = optLong("expiresAt").takeIf { it > 0L },
        )
    }

    private fun JSONObject.optSecretChatClosures(): List<SecretChatClosureInfo> {
        val array = optJSONArray("closedChats") ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.optJSONObject(index) ?: continue
                value.toSecretChatClosureInfo()?.let(::add)
            }
        }
    }

    // A single missing required field or a non-positive timestamp makes the whole envelope null. A
    // blank messageType becomes "text".
    private fun JSONObject.toSecretMessageEnvelope(): SecretMessageEnvelope? {
        val serverSecretMessageId = optString("serverSecretMessageId").takeIf { it.isNotEmpty() } ?: return null
        val secretChatId = optString("secretChatId").takeIf { it.isNotEmpty() } ?: return null
        val ciphertext = optString("ciphertext").takeIf { it.isNotEmpty() } ?: return null
        val sentAt = optLong("sentAt").takeIf { it > 0L } ?: return null
        val serverReceivedAt = optLong("serverReceivedAt").takeIf { it > 0L } ?: return null
        return SecretMessageEnvelope(
            serverSecretMessageId = serverSecretMessageId,
            secretChatId = secretChatId,
            clientMessageId = optString("clientMessageId").takeIf { it.isNotEmpty() },
            ciphertext = ciphertext,
            messageType = optString("messageType").ifBlank { "text" },
            fromDeviceId = optString("fromDeviceId").takeIf { it.isNotEmpty() },
            toDeviceId = optString("toDeviceId").takeIf { it.isNotEmpty() },
            sentAt = sentAt,
            serverReceivedAt = serverReceivedAt,
            expiresAt = optLong("expiresAt").takeIf { it > 0L },
        )
    }

    private fun JSONObject.optSecretMessageEnvelopes(): List<SecretMessageEnvelope> {
        val array = optJSONArray("messages") ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.optJSONObject(index) ?: continue
                value.toSecretMessageEnvelope()?.let(::add)
            }
        }
    }

    // Pairs a payload with whether it must wait for the handshake. This flag is the only thing
    // canSendNow and sendPendingPayload consult besides the connection state.
    private data class PendingPayload(
        val payload: JSONObject,
        val requiresEncryptedTransport: Boolean
    )
    // Both nickname and searchVisibility must be non-empty. Ban details use optNullableLong, so a
    // missing or zero bannedUntil becomes null.
    private fun JSONObject.toProfileSettings(): ProfileSettings? {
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

    // The presence checks matter because optBoolean would silently turn a missing key into false.
    private fun JSONObject.toUserRelationship(): UserRelationship? {
        val nickname = optString("nickname").ifEmpty { null } ?: return null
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
        // Non-object entries become null and are filtered out together with items that fail
        // validation. optChannels and optChannelPosts below follow the same pattern.
        return List(usersArray.length()) { index -> usersArray.optJSONObject(index) }
            .mapNotNull { it?.toUserRelationshipListItem() }
    }

    private fun JSONObject.toUserRelationshipListItem(): UserRelationshipListItem? {
        val nickname = optString("nickname").ifEmpty { null } ?: return null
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

    // Only handle is required. The counts default to 0, and the text fields default to empty
    // strings.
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

    // postId, channel, text and a positive createdAt are all required. createdBy may be empty.
    private fun JSONObject.toChannelPost(): ChannelPost? {
        val postId = optString("postId").ifEmpty { null } ?: return null
        val channel = optString("channel").ifEmpty { null } ?: return null
        val text = optString("text").ifEmpty { null } ?: return null
        val createdAt = optLong("createdAt").takeIf { it > 0L } ?: return null
        return ChannelPost(
            postId = postId,
            channel = channel,
            text = text,
            createdAt = createdAt,
            createdBy = optString("createdBy")
        )
    }

    // A key that is missing or JSON null gives null. Any other value goes through optInt, so a
    // non-numeric value reads as 0.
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

    // sizeBytes defaults to -1 and createdAt to 0, so a file missing either is rejected. A size of
    // 0 is accepted, while a negative shareCount rejects the file.
    private fun JSONObject.toStoredFile(): StoredFile? {
        val fileId = optString("fileId").ifEmpty { null } ?: return null
        val fileName = optString("fileName").ifEmpty { null } ?: return null
        val mimeType = optString("mimeType").ifEmpty { null } ?: return null
        val sizeBytes = optLong("sizeBytes", -1L)
        val createdAt = optLong("createdAt", 0L)
        val shareCount = optInt("shareCount", 0)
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

    // Four string fields and downloadPath are required. The size must be zero or more, and sentAt,
    // serverReceivedAt and expiresAt must all be positive. Width, height, thumbnail and blurHash
    // are optional.
    private fun JSONObject.toIncomingServerImage(): IncomingServerImage? {
        val serverImageId = optString("serverImageId").ifEmpty { null } ?: return null
        val from = optString("from").ifEmpty { null } ?: return null
        val fileName = optString("fileName").ifEmpty { null } ?: return null
        val mimeType = optString("mimeType").ifEmpty { null } ?: return null
        val sizeBytes = optLong("sizeBytes", -1L)
        val sentAt = optLong("sentAt")
        val serverReceivedAt = optLong("serverReceivedAt")
        val expiresAt = optLong("expiresAt")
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
            thumbnail = optString("thumbnail").takeIf { it.isNotEmpty() },
            blurHash = optString("blurHash").takeIf { it.isNotEmpty() },
            sentAt = sentAt,
            serverReceivedAt = serverReceivedAt,
            expiresAt = expiresAt,
            downloadPath = downloadPath
        )
    }

    // Follows the same rules as images, with fileId also required and no expiry.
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
