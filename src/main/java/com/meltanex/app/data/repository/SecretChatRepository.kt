/*
 * Keeps the local store of secret chats and their messages for one owner nickname, translating
 * between server payloads, Room-style entities and UI models. setOwnerNickname must be called
 * first: every read returns empty or null and every write is skipped while the owner is blank.
 * Server chat lists are merged into existing rows so that device-only fields survive a refresh.
 * Messages are written as outgoing pending rows, or as incoming decrypted or unavailable rows, and
 * later changed by acks, errors or deletion.
 */
package com.meltanex.app.data.repository

import com.meltanex.app.data.local.AppDatabase
import com.meltanex.app.data.local.SecretChatEntity
import com.meltanex.app.data.local.SecretMessageEntity
import com.meltanex.app.data.model.SecretChat
import com.meltanex.app.data.model.SecretMessage
import com.meltanex.app.data.network.SecretChatInfo
import com.meltanex.app.data.network.SecretMessageAck
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

class SecretChatRepository(
    private val db: AppDatabase
) {
    /**
     * Scopes all queries and row ids; an empty value means no owner is set, and currentOwnerOrNull
     * turns that into null.
     */
    private var ownerNickname: String = ""

    fun setOwnerNickname(ownerNickname: String) {
        this.ownerNickname = ownerNickname.trim()
    }

    /**
     * The owner is read once, when the flow is built, so a flow made before setOwnerNickname stays
     * an empty list and a later owner change does not retarget it.
     */
    fun observeSecretChats(): Flow<List<SecretChat>> {
        val owner = currentOwnerOrNull() ?: return flowOf(emptyList())
        // Each row carries the chat plus the latest message time, which becomes lastMessageSentAt
        // on the model.
        return db.secretChatDao().observeSecretChats(owner).map { rows ->
            rows.map { row -> row.chat.toModel(lastMessageSentAt = row.latestMessageSentAt) }
        }
    }

    fun observeSecretMessages(secretChatId: String): Flow<List<SecretMessage>> {
        val owner = currentOwnerOrNull() ?: return flowOf(emptyList())
        return db.secretMessageDao()
            .observeSecretMessages(owner, secretChatId)
            .map { rows -> rows.map { it.toModel() } }
    }

    /**
     * Merges rather than replaces: a non-empty remote value wins, otherwise the stored value is
     * kept. securityCode, hasLocalSession and hasUnread always come from the stored row (or
     * default to null, false and false), because the server list does not carry them.
     */
    suspend fun saveServerSecretChats(chats: List<SecretChatInfo>) {
        val owner = currentOwnerOrNull() ?: return
        val now = System.currentTimeMillis()
        val chatEntities = mutableListOf<SecretChatEntity>()
        chats.forEach { chat ->
            val id = chat.secretChatId.trim().ifEmpty { return@forEach }
            val existing = db.secretChatDao().getSecretChat(owner, id)
            // A blank remote status is stored as active.
            val remoteStatus = chat.status.ifBlank { STATUS_ACTIVE }
            // The row id is built as owner_secret_chatId; for example owner "@ann" and chat " 42 "
            // give "@ann_secret_42".
            chatEntities += SecretChatEntity(
                id = "${owner}_secret_${id}",
                ownerNickname = owner,
                secretChatId = id,
                peerNickname = chat.peerNickname.orEmpty().normalizeNickname().ifEmpty { existing?.peerNickname ?: "unknown" },
                peerDeviceId = chat.peerDeviceId?.trim().orEmpty().ifEmpty { existing?.peerDeviceId },
                peerIdentityKeyPublic = chat.peerIdentityKeyPublic?.trim().orEmpty().ifEmpty { existing?.peerIdentityKeyPublic },
                peerPreKeyBundleJson = chat.peerPreKeyBundleJson?.trim().orEmpty().ifEmpty { existing?.peerPreKeyBundleJson },
                status = remoteStatus,
                securityCode = existing?.securityCode,
                hasLocalSession = existing?.hasLocalSession ?: false,
                hasUnread = existing?.hasUnread ?: false,
                closedByNickname = chat.closedByNickname.orEmpty().normalizeNickname().ifEmpty { existing?.closedByNickname },
                closedAt = chat.closedAt ?: existing?.closedAt,
                createdAt = chat.createdAt ?: existing?.createdAt ?: now,
                updatedAt = chat.updatedAt ?: chat.closedAt ?: now
            )
        }
        // All merged rows are written in one call, and nothing is written when every entry was
        // skipped.
        if (chatEntities.isNotEmpty()) db.secretChatDao().insertSecretChats(chatEntities)
    }

    suspend fun saveStartedSecretChat(chat: SecretChatInfo) {
        saveServerSecretChats(listOf(chat))
    }

    suspend fun getSecretChat(secretChatId: String): SecretChatEntity? {
        val owner = currentOwnerOrNull() ?: return null
        return db.secretChatDao().getSecretChat(owner, secretChatId.trim())
    }

    /**
     * Unlike the other chat lookups, the id is passed through without trimming.
     */
    suspend fun markSecretChatHasLocalSession(secretChatId: String, securityCode: String?) {
        val owner = currentOwnerOrNull() ?: return
        db.secretChatDao().markSecretChatHasLocalSession(
            ownerNickname = owner,
            secretChatId = secretChatId,
            securityCode = securityCode,
            updatedAt = System.currentTimeMillis()
        )
    }

    suspend fun setSecretChatUnread(secretChatId: String, hasUnread: Boolean) {
        val owner = currentOwnerOrNull() ?: return
        val id = secretChatId.trim()
        if (id.isEmpty()) return
        db.secretChatDao().updateUnreadStatus(owner, id, hasUnread)
    }

    suspend fun applySecretMessageAck(ack: SecretMessageAck) {
        val owner = currentOwnerOrNull() ?: return
        // An ack without a usable client id cannot be matched to a local row, so it is ignored.
        val clientMessageId = ack.clientMessageId?.trim()?.takeIf { it.isNotEmpty() } ?: return
        db.secretMessageDao().updateMessageAck(
            ownerNickname = owner,
            clientMessageId = clientMessageId,
            serverSecretMessageId = ack.serverSecretMessageId,
            serverReceivedAt = ack.serverReceivedAt,
            expiresAt = ack.expiresAt,
            status = if (ack.status == "sent") STATUS_SENT else STATUS_ERROR
        )
    }

    /**
     * Inserts the owner's own message in the sending state before the server confirms it;
     * applySecretMessageAck or markOutgoingMessageError later finds it by clientMessageId.
     */
    suspend fun addOutgoingPendingTextMessage(
        secretChatId: String,
        text: String,
        clientMessageId: String,
        sentAt: Long
    ) {
        val owner = currentOwnerOrNull() ?: return
        val id = secretChatId.trim()
        val clientId = clientMessageId.trim()
        // Blank text, chat id or client id makes the call a no-op.
        if (id.isEmpty() || text.isBlank() || clientId.isEmpty()) return
        db.secretMessageDao().insertSecretMessage(
            SecretMessageEntity(
                id = "${owner}_secret_local_${clientId}",
                ownerNickname = owner,
                secretChatId = id,
                clientMessageId = clientId,
                serverSecretMessageId = null,
                encryptedText = text,
                isMine = true,
                sentAt = sentAt,
                serverReceivedAt = null,
                expiresAt = null,
                status = STATUS_SENDING
            )
        )
    }

    suspend fun markOutgoingMessageError(clientMessageId: String) {
        val owner = currentOwnerOrNull() ?: return
        val clientId = clientMessageId.trim()
        if (clientId.isEmpty()) return
        db.secretMessageDao().updateMessageStatus(owner, clientId, STATUS_ERROR)
    }

    suspend fun deleteSecretChat(secretChatId: String) {
        val owner = currentOwnerOrNull() ?: return
        val id = secretChatId.trim()
        if (id.isEmpty()) return
        // Messages are deleted before the chat row, so no message is left pointing at a deleted
        // chat.
        db.secretMessageDao().deleteMessagesForSecretChat(owner, id)
        db.secretChatDao().deleteSecretChat(owner, id)
    }

    /**
     * Moves a stored chat to closed; a chat that is not stored locally is left alone.
     */
    suspend fun markSecretChatClosed(
        secretChatId: String,
        closedByNickname: String? = null,
        closedAt: Long? = null
    ) {
        val owner = currentOwnerOrNull() ?: return
        val id = secretChatId.trim()
        if (id.isEmpty()) return
        val existing = db.secretChatDao().getSecretChat(owner, id) ?: return
        // Close time precedence is the argument, then the stored close time, then now.
        val closedTime = closedAt ?: existing.closedAt ?: System.currentTimeMillis()
        // A chat already closed (matched case-insensitively) with both closer and time recorded is
        // not rewritten, so a repeated close event cannot change those values.
        if (existing.status.equals(STATUS_CLOSED, ignoreCase = true) && existing.closedByNickname != null && existing.closedAt != null) return
        val closedUser = closedByNickname.orEmpty().normalizeNickname().ifEmpty { existing.closedByNickname }
        // The same close time is passed for both time arguments of the status update.
        db.secretChatDao().updateSecretChatStatus(owner, id, STATUS_CLOSED, closedUser, closedTime, closedTime)
    }

    /**
     * Records an incoming message that could not be decrypted here as a placeholder with empty
     * text, and flags the chat unread.
     */
    suspend fun addLocalUnavailableIncoming(
        secretChatId: String,
        serverSecretMessageId: String,
        sentAt: Long,
        serverReceivedAt: Long,
        expiresAt: Long?
    ) {
        val owner = currentOwnerOrNull() ?: return
        val serverId = serverSecretMessageId.trim()
        if (secretChatId.isBlank() || serverId.isEmpty()) return
        val existing = db.secretMessageDao().getMessageByServerSecretMessageId(owner, serverId)
        // A row with any other status for this server id is kept; an existing placeholder is
        // written again under the same id.
        if (existing != null && existing.status != STATUS_UNAVAILABLE) return
        db.secretMessageDao().insertSecretMessage(
            SecretMessageEntity(
                id = "${owner}_secret_srv_${serverId}",
                ownerNickname = owner,
                secretChatId = secretChatId,
                clientMessageId = null,
                serverSecretMessageId = serverId,
                encryptedText = "",
                isMine = false,
                sentAt = sentAt,
                serverReceivedAt = serverReceivedAt,
                expiresAt = expiresAt,
                status = STATUS_UNAVAILABLE
            )
        )
        // The unread flag is set even when the placeholder was only rewritten.
        db.secretChatDao().updateUnreadStatus(owner, secretChatId, true)
    }

    suspend fun addLocalDecryptedIncoming(
        secretChatId: String,
        serverSecretMessageId: String,
        text: String,
        sentAt: Long,
        serverReceivedAt: Long,
        expiresAt: Long?
    ) {
        val owner = currentOwnerOrNull() ?: return
        val serverId = serverSecretMessageId.trim()
        if (secretChatId.isBlank() || serverId.isEmpty()) return
        // Any existing row with this server id stops the insert, including an unavailable
        // placeholder, so a placeholder is not replaced by this call.
        if (db.secretMessageDao().countByServerSecretMessageId(owner, serverId) > 0) return
        // Shares the srv id scheme with addLocalUnavailableIncoming, so both paths target the same
        // row id for one server message.
        db.secretMessageDao().insertSecretMessage(
            SecretMessageEntity(
                id = "${owner}_secret_srv_${serverId}",
                ownerNickname = owner,
                secretChatId = secretChatId,
                clientMessageId = null,
                serverSecretMessageId = serverId,
                encryptedText = text,
                isMine = false,
                sentAt = sentAt,
                serverReceivedAt = serverReceivedAt,
                expiresAt = expiresAt,
                status = STATUS_RECEIVED
            )
        )
        db.secretChatDao().updateUnreadStatus(owner, secretChatId, true)
    }

    private fun currentOwnerOrNull(): String? = ownerNickname.ifEmpty { null }
    private fun String.normalizeNickname(): String {
        val cleaned = trim()
        if (cleaned.isEmpty()) return ""
        return if (cleaned.startsWith("@")) cleaned else "@$cleaned"
    }

    private fun deletionSystemMessage(closedByNickname: String?, closedAt: Long): String {
        val user = closedByNickname?.normalizeNickname().orEmpty().ifEmpty { "unknown" }
        val date = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(closedAt))
        return "Пользователь $user удалил чат $date"
    }

    /**
     * lastMessageSentAt defaults to 0 when no message time is supplied.
     */
    private fun SecretChatEntity.toModel(lastMessageSentAt: Long = 0L) = SecretChat(
        secretChatId = secretChatId,
        peerNickname = peerNickname,
        peerDeviceId = peerDeviceId,
        status = status,
        securityCode = securityCode,
        hasLocalSession = hasLocalSession,
        hasUnread = hasUnread,
        closedByNickname = closedByNickname,
        closedAt = closedAt,
        createdAt = createdAt,
        updatedAt = updatedAt,
        lastMessageSentAt = lastMessageSentAt
    )

    private fun SecretMessageEntity.toModel() = SecretMessage(
        id = id,
        secretChatId = secretChatId,
        clientMessageId = clientMessageId,
        serverSecretMessageId = serverSecretMessageId,
        text = if (status == STATUS_UNAVAILABLE) "Secret message unavailable on this device" else encryptedText,
        isMine = isMine,
        sentAt = sentAt,
        serverReceivedAt = serverReceivedAt,
        expiresAt = expiresAt,
        status = status
    )

    /**
     * These strings are stored in the status columns and compared against stored values, so
     * changing one affects rows already saved.
     */
    private companion object {
        const val STATUS_ACTIVE = "active"
        const val STATUS_CLOSED = "closed"
        const val STATUS_SENDING = "sending"
        const val STATUS_SENT = "sent"
        const val STATUS_RECEIVED = "received"
        const val STATUS_ERROR = "error"
        const val STATUS_UNAVAILABLE = "unavailable"
    }
}
