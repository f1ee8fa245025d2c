package com.meltanex.app.data.network

import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

// This part of the WebSocketClient class holds the secret-chat request and message
// senders, the pending-payload queue and its transport handshake, and the handlers
// for auth, channel-ready and register replies.
// Members used here but declared elsewhere in this class:
//   fun requestAutoDeleteSettings()
//   private fun JSONObject.toInviteInfo(): InviteInfo
//   private fun JSONObject.optNullableLong(name: String): Long?
//   private class PendingPayload
class WebSocketClient(
    private val onRegisterResult: (String, InviteInfo) -> Unit = { _, _ -> },
    private val onConnectionStateChanged: (String) -> Unit = {},
    private val onAuthResult: (
        String,
        Int?,
        InviteInfo?,
        String?,
        Long?,
        String?,
        String,
        String,
        Boolean?,
        Boolean?,
        Long?,
        String,
        Boolean,
        Boolean,
    ) -> Unit = { _, _, _, _, _, _, _, _, _, _, _, _, _, _ -> },
) {
    private var webSocket: WebSocket? = null

    private val pendingMessages = mutableListOf<PendingPayload>()

    private var isConnected = false

    private var selectedTransportMode: String? = null
    private var ordinarySessionTransport: OrdinarySessionTransport? = null
    private var transportPhase = "idle"
    private var authorizedNickname: String? = null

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

    fun close() {
        synchronized(this) {
            isConnected = false
            pendingMessages.clear()
            resetTransportState()
        }
        webSocket?.close(1000, null)
        webSocket = null
    }

    private fun handleSocketClosed(state: String) {
        synchronized(this) {
            isConnected = false
            resetTransportState()
        }
        onConnectionStateChanged(state)
    }

    private fun handleChannelError() {
        handleSocketClosed("connection_error")
        webSocket?.cancel()
        webSocket = null
    }

    private fun unwrapIncomingPayload(outerJson: JSONObject): JSONObject? {
        if (outerJson.optString("type") != "encrypted_frame") return outerJson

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

    @Synchronized
    private fun enqueuePayload(payload: JSONObject, requiresEncryptedTransport: Boolean) {
        val pendingPayload = PendingPayload(payload, requiresEncryptedTransport)
        if (canSendNow(pendingPayload)) {
            sendPendingPayload(pendingPayload)
            return
        }

        pendingMessages.add(pendingPayload)
    }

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

    private fun canSendNow(pendingPayload: PendingPayload): Boolean {
        synchronized(this) {
            if (!isConnected || webSocket == null) return false
            if (!pendingPayload.requiresEncryptedTransport) return true
            return transportPhase != "awaiting_handshake"
        }
    }

    @Synchronized
    private fun sendPendingPayload(pendingPayload: PendingPayload): Boolean {
        val activeSocket = webSocket ?: return false
        val payloadToSend = if (pendingPayload.requiresEncryptedTransport && transportPhase == "ready") {
            val transport = ordinarySessionTransport ?: return false
            transport.encrypt(pendingPayload.payload)
        } else {
            pendingPayload.payload
        }

        return activeSocket.send(payloadToSend.toString())
    }

    @Synchronized
    private fun startEncryptedTransportHandshake() {
        val nickname = authorizedNickname ?: throw ChannelTransportException("unauthorized")
        val transport = OrdinarySessionTransport(nickname)
        ordinarySessionTransport = transport
        transportPhase = "awaiting_handshake"
        selectedTransportMode = "ordinary_session_v1"
        sendPendingPayload(PendingPayload(transport.buildChannelInit(), false))
    }

    @Synchronized
    private fun finishEncryptedTransportHandshake(channelReady: JSONObject) {
        val transport = ordinarySessionTransport ?: throw ChannelTransportException("handshake_not_started")
        transport.completeHandshake(channelReady)
        transportPhase = "ready"
    }

    @Synchronized
    private fun resetTransportState() {
        selectedTransportMode = "plaintext"
        transportPhase = "plaintext"
        authorizedNickname = null
        ordinarySessionTransport?.reset()
        ordinarySessionTransport = null
    }

    private fun normalizeIds(ids: List<String>): List<String> {
        return ids
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
    }

    private fun handleAuthResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return

        if (status == "success") {
            synchronized(this) {
                authorizedNickname = json.optString("nickname").takeIf { it.isNotEmpty() }
                val mode = json.optJSONObject("transport")?.optString("selectedMode").orEmpty()
                if (mode == "ordinary_session_v1") {
                    try {
                        startEncryptedTransportHandshake()
                    } catch (_: ChannelTransportException) {
                        handleChannelError()
                        return
                    }
                } else {
                    selectedTransportMode = "plaintext"
                    transportPhase = "plaintext"
                    ordinarySessionTransport?.reset()
                    ordinarySessionTransport = null
                }
            }
        }
        val capabilities = json.optJSONObject("capabilities")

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
        if (status == "success") requestAutoDeleteSettings()
    }

    private fun handleChannelReady(json: JSONObject) {
        try {
            finishEncryptedTransportHandshake(json)
        } catch (_: ChannelTransportException) {
            handleChannelError()
            return
        }
        flushPendingMessages()
    }

    private fun handleRegisterResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onRegisterResult(status, json.toInviteInfo())
    }

}
