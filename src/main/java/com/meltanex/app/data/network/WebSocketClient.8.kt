package com.meltanex.app.data.network

import org.json.JSONArray
import org.json.JSONObject

// Callbacks for secret-chat results and the parsers that turn JSON payloads into
// invite, device, chat, request, closure and message records.
class WebSocketClient(
    private val onSecretMessagesReceivedResult: (status: String, errorCode: String?, deletedCount: Int?) -> Unit,
    private val onSecretChatClosuresReceivedResult: (status: String, errorCode: String?, deletedCount: Int?) -> Unit,
) {

    /**
     * org.json optInt returns 0 for a missing or non-numeric count, so only a negative count
     * becomes null. An empty or missing status means the callback never fires.
     */
    private fun handleSecretMessagesReceivedResult(json: JSONObject) {
        val status = json.optString("status").ifEmpty { return }
        onSecretMessagesReceivedResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optInt("deletedCount").takeIf { it >= 0 },
        )
    }

    /**
     * Same rules as the messages result: no status means no callback, and a missing count is
     * passed as 0.
     */
    private fun handleSecretChatClosuresReceivedResult(json: JSONObject) {
        val status = json.optString("status").ifEmpty { return }
        onSecretChatClosuresReceivedResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optInt("deletedCount").takeIf { it >= 0 },
        )
    }

    /**
     * Entries that are not objects, or that lack any required field, are dropped silently. A zero
     * timestamp counts as missing. When requireTo is false, an empty recipient is kept as null.
     */
    private fun JSONObject.optIncomingServerMessages(requireTo: Boolean): List<IncomingServerMessage> {
        // A missing array yields an empty list instead of failing.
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
                        senderNickname = senderNickname,
                        recipientNickname = recipientNickname.takeIf { it.isNotEmpty() },
                        text = text,
                        sentAt = sentAt,
                        serverReceivedAt = serverReceivedAt,
                    ),
                )
            }
        }
    }

    private fun JSONObject.toInviteInfo(): InviteInfo? {
        val inviteCode = optString("inviteCode").takeIf { it.isNotEmpty() } ?: return null
        val inviteCodeUsesLeft = optInt("inviteCodeUsesLeft", -1)
        val inviteCodeMaxUses = optInt("inviteCodeMaxUses", -1)
        // Both counts default to -1 when absent, so either one missing rejects the invite. Zero
        // uses left is still valid, but the maximum must be at least 1.
        if (inviteCodeUsesLeft < 0 || inviteCodeMaxUses <= 0) return null
        return InviteInfo(
            inviteCode = inviteCode,
            inviteCodeUsesLeft = inviteCodeUsesLeft,
            inviteCodeMaxUses = inviteCodeMaxUses,
        )
    }

    private fun JSONObject.toSecretDeviceInfo(): SecretDeviceInfo? {
        val deviceId = optString("deviceId").takeIf { it.isNotEmpty() } ?: return null
        val identityKeyPublic = optString("identityKeyPublic").takeIf { it.isNotEmpty() } ?: return null
        // The bundle is kept as JSON text. A missing or non-object value becomes "{}" rather than
        // null.
        val preKeyBundle = optJSONObject("preKeyBundle")?.toString() ?: "{}"
        return SecretDeviceInfo(
            deviceId = deviceId,
            identityKeyPublic = identityKeyPublic,
            preKeyBundle = preKeyBundle,
            updatedAt = optLong("updatedAt").takeIf { it > 0L } ?: 0L,
        )
    }

    private fun JSONObject.toSecretChatRequestInfo(): SecretChatRequestInfo? {
        val requestId = optString("requestId").takeIf { it.isNotEmpty() } ?: return null
        val requesterNickname = optString("requesterNickname").takeIf { it.isNotEmpty() } ?: return null
        val targetNickname = optString("targetNickname").takeIf { it.isNotEmpty() } ?: return null
        // Status defaults to "pending". createdAt falls back to 0 while expiresAt falls back to
        // null, so callers must treat these two differently.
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

    /**
     * A missing key gives an empty list. Non-object entries and requests missing an id or either
     * nickname are skipped.
     */
    private fun JSONObject.optSecretChatRequests(key: String): List<SecretChatRequestInfo> {
        val array = optJSONArray(key) ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.optJSONObject(index) ?: continue
                value.toSecretChatRequestInfo()?.let(::add)
            }
        }
    }

    /**
     * Only the id is required. Status defaults to "active", and non-positive timestamps become
     * null.
     */
    private fun JSONObject.toSecretChatInfo(): SecretChatInfo? {
        val secretChatId = optString("secretChatId").takeIf { it.isNotEmpty() } ?: return null
        val peerObject = optJSONObject("peer")
        val deviceObject = peerObject?.optJSONObject("device")
        // Lookup order is peer, then peer.device, then the flat top-level field; the first
        // non-empty value wins, and an empty string counts as absent.
        val peerIdentityKeyPublic = peerObject?.optString("identityKeyPublic")?.takeIf { it.isNotEmpty() }
            ?: deviceObject?.optString("identityKeyPublic")?.takeIf { it.isNotEmpty() }
            ?: optString("peerIdentityKeyPublic").takeIf { it.isNotEmpty() }
        // Same order as the identity key. The top-level object form comes before the
        // pre-serialized "peerPreKeyBundleJson" string, and the result is always JSON text or
        // null.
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
            peerPreKeyBundle = peerPreKeyBundle,
            closedByNickname = optString("closedByNickname").takeIf { it.isNotEmpty() },
            closedAt = optLong("closedAt").takeIf { it > 0L },
            systemEvent = optString("systemEvent").takeIf { it.isNotEmpty() },
            createdAt = optLong("createdAt").takeIf { it > 0L },
            updatedAt = optLong("updatedAt").takeIf { it > 0L },
        )
    }

    /**
     * Works on a copy made through toString(), so the receiver is never mutated. Only keys missing
     * from the receiver are filled from the event, so the receiver's values win: a receiver with
     * status "active" and an event with "closed" stays "active".
     */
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

    /**
     * Status defaults to "closed", which is the only field a bare closure with just an id gets.
     */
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

    /**
     * Ids, ciphertext and both timestamps are mandatory, and a zero or negative timestamp rejects
     * the envelope. messageType defaults to "text".
     */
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
}
