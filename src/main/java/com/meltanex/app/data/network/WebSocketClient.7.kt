package com.meltanex.app.data.network

import com.meltanex.app.data.model.UserRelationship
import org.json.JSONArray
import org.json.JSONObject

// Handlers that read parsed JSON frames from the server and pass the results to the stored callbacks.
class WebSocketClient(
    private val onRemoveUserRelationshipResult: (String, String?, String?, UserRelationship, Int?) -> Unit = { _, _, _, _, _ -> },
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
    private val onPendingSecretMessagesResult: (String, String?, List<SecretMessageEnvelope>, Boolean) -> Unit = { _, _, _, _ -> }
) {
    // Frames without a status are dropped silently. optInt yields 0 when the field is absent, so a
    // missing, zero or negative retryAfterSeconds all become null.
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

    // nextAllowedAt follows the same rule: 0 or less becomes null. A missing "isMuted" is reported
    // as false.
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

    // A missing or non-positive deleteAfterMonths is passed as null, not 0.
    private fun handleAutoDeleteSettingsResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return
        onAutoDeleteSettingsResult(
            status,
            json.optInt("deleteAfterMonths").takeIf { it > 0 }
        )
    }

    private fun handleOnlineUsersSnapshot(json: JSONObject) {
        // A frame without "users" still calls the callback, with an empty list. Empty entries are
        // skipped, so the list holds only non-empty nicknames.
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

    private fun handlePresenceUpdate(json: JSONObject) {
        val nickname = json.optString("nickname")
        // optBoolean gives false for a missing key, so without the has() check a frame lacking
        // "isOnline" would be reported as the user going offline.
        if (nickname.isEmpty() || !json.has("isOnline")) return

        onPresenceChanged(nickname, json.optBoolean("isOnline"))
    }

    private fun handleTypingUpdate(json: JSONObject) {
        val from = json.optString("from")
        // Same as presence: a missing "isTyping" must be dropped rather than read as false, which
        // would end a typing indicator by accident.
        if (from.isEmpty() || !json.has("isTyping")) return

        onTypingUpdate(from, json.optBoolean("isTyping"))
    }

    private fun handleMessageAck(json: JSONObject) {
        val clientMessageId = json.optString("clientMessageId")
        val status = json.optString("status")
        // Both ids are required because the ack has to be matched to the locally sent message by
        // clientMessageId.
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

    private fun handleMessageNew(json: JSONObject) {
        val from = json.optString("from")
        val text = json.optString("text")
        val serverMessageId = json.optString("serverMessageId")
        val clientMessageId = json.optString("clientMessageId").takeIf { it.isNotEmpty() }
        val sentAt = json.optLong("sentAt")
        val serverReceivedAt = json.optLong("serverReceivedAt")
        // optLong returns 0 for a missing or unparsable field, so 0 is treated as absent. A
        // negative timestamp still passes.
        if (from.isEmpty() || text.isEmpty() || serverMessageId.isEmpty() || sentAt == 0L || serverReceivedAt == 0L) return

        onMessageNew(from, text, clientMessageId, serverMessageId, sentAt, serverReceivedAt)
    }

    private fun handleUndeliveredMessages(json: JSONObject) {
        // Passes requireTo = false, unlike chat history, which passes true.
        onUndeliveredMessages(json.optIncomingServerMessages(requireTo = false))
    }

    private fun handleChatHistoryResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return

        // A page is built only for "success" with a non-empty nickname. Any other status, or
        // success without a nickname, still reaches the callback with its status and error code
        // but a null page.
        val historyPage = if (status == "success") {
            val nickname = json.optString("nickname").takeIf { it.isNotEmpty() }
            if (nickname != null) {
                val messages = json.optIncomingServerMessages(requireTo = true)
                val hasMore = json.optBoolean("hasMore")
                // org.json returns the string "null" for a JSON null, so both "" and "null" mean
                // no cursor. For example {"nextBeforeMessageId": null} yields null here, not the
                // literal text.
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
        // Prefers the nested "request" object and falls back to reading the fields from the frame
        // itself. If the nested object is present but fails to parse, the top-level fields are
        // tried too.
        val request = json.optJSONObject("request")?.toSecretChatRequestInfo() ?: json.toSecretChatRequestInfo()
        if (request != null) {
            onSecretChatRequestNew(request)
        }
    }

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

    private fun handleSecretChatRequestDeclined(json: JSONObject) {
        // The callback runs even when requestId is missing, receiving null.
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

        // The nested "secretChat" is combined with the surrounding frame before parsing. If it is
        // absent or unparsable, the frame itself is parsed. The result may still be null, and the
        // callback is called anyway.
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
        // Same nested-then-top-level order as the delete result, but here a null chat drops the
        // frame without calling the callback.
        val secretChat = json.optJSONObject("secretChat")
            ?.mergedWithSecretChatEvent(json)
            ?.toSecretChatInfo()
            ?: json.toSecretChatInfo()
        if (secretChat != null) {
            onSecretChatClosed(secretChat)
        }
    }

    // Every timestamp that is absent or 0 or less becomes null instead of 0.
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

    private fun handleSecretMessageNew(json: JSONObject) {
        // A frame that does not parse into an envelope is dropped without a callback.
        val envelope = json.toSecretMessageEnvelope() ?: return
        onSecretMessageNew(envelope)
    }

    private fun handlePendingSecretMessagesResult(json: JSONObject) {
        val status = json.optString("status")
        if (status.isEmpty()) return

        // A missing "hasMore" reads as false, which ends paging.
        onPendingSecretMessagesResult(
            status,
            json.optString("errorCode").takeIf { it.isNotEmpty() },
            json.optSecretMessageEnvelopes(),
            json.optBoolean("hasMore")
        )
    }
}
