/*
 * Stores and reads one signed-in user's chats, messages and verified flags in a Room database, and
 * turns entity rows into model objects for callers. Every public operation except
 * clearLocalDatabase first reads the owner nickname set through setOwnerNickname. While it is
 * unset, the operation does nothing or returns an empty, null or blank result, so that setter must
 * run first. Outgoing messages are written as "sending" rows keyed by client id and later moved to
 * sent or error. Incoming, undelivered and history messages pass duplicate checks on server and
 * client ids before insertion. Multi-step writes run inside withTransaction, so a message row, its
 * chat row and the chat preview change together.
 */
package com.meltanex.app.data.repository

import androidx.room.withTransaction
import com.meltanex.app.data.local.AppDatabase
import com.meltanex.app.data.local.ChatEntity
import com.meltanex.app.data.local.MessageEntity
import com.meltanex.app.data.local.VerifiedStatusEntity
import com.meltanex.app.data.model.Chat
import com.meltanex.app.data.model.Message
import com.meltanex.app.data.model.MessageSearchResult
import com.meltanex.app.data.model.MessageType
import com.meltanex.app.data.model.VerifiedStatus
import com.meltanex.app.data.network.IncomingServerFileLink
import com.meltanex.app.data.network.IncomingServerImage
import com.meltanex.app.data.network.IncomingServerMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import java.util.UUID

class ChatRepository(
    private val db: AppDatabase
) {
    /**
     * Empty means no owner is set, and currentOwnerOrNull maps it to null. Every DAO call here
     * passes this value, and every generated row id starts with it.
     */
    private var ownerNickname: String = ""

    /**
     * The value is only trimmed, not passed through normalizeNickname. saveChatHistoryMessages
     * compares it with normalized nicknames, so it must already carry its prefix for those matches
     * to succeed. Whitespace-only input becomes empty and so counts as no owner.
     */
    fun setOwnerNickname(ownerNickname: String) {
        this.ownerNickname = ownerNickname.trim()
    }

    /**
     * The owner is read once, when the flow is built. A flow built before setOwnerNickname emits
     * one empty list and never updates. A flow built earlier keeps following the previous owner
     * after a change, so it must be requested again after switching owners.
     */
    fun observeChats(): Flow<List<Chat>> {
        val owner = currentOwnerOrNull() ?: return flowOf(emptyList())
        // Each row carries the latest message's sentAt next to the chat, and toModel copies it
        // into lastMessageSentAt.
        return db.chatDao().observeChats(owner).map { chats ->
            chats.map { chatWithLatest ->
                chatWithLatest.chat.toModel(chatWithLatest.latestMessageSentAt)
            }
        }
    }

    fun observeVerifiedStatuses(): Flow<List<VerifiedStatus>> {
        // Uses the same one-time owner capture as observeChats; with no owner the flow emits a
        // single empty list.
        val owner = currentOwnerOrNull() ?: return flowOf(emptyList())
        return db.verifiedStatusDao().observeVerifiedStatuses(owner).map { statuses ->
            statuses.map { it.toModel() }
        }
    }

    /**
     * Returns null both when no owner is set and when the chat is missing. lastMessageSentAt stays
     * 0 because this lookup has no latest-message time.
     */
    suspend fun getChat(chatId: String): Chat? {
        val owner = currentOwnerOrNull() ?: return null
        return db.chatDao().getChat(owner, chatId)?.toModel()
    }

    fun observeMessages(chatId: String): Flow<List<Message>> {
        val owner = currentOwnerOrNull() ?: return flowOf(emptyList())
        // A stored type string that matches no MessageType becomes TEXT in toModel instead of
        // failing the whole list.
        return db.messageDao().observeMessages(owner, chatId).map { messages ->
            messages.map { it.toModel() }
        }
    }

    /**
     * Filtering happens in memory over every searchable row of the owner. The query is trimmed and
     * matched as a case-insensitive substring, and rows whose status is "system" in any letter
     * case are skipped. Only the first limit matches in DAO order are kept. Example: query " Hi "
     * matches "oh hi there", and limit 0 returns an empty list.
     */
    suspend fun searchMessages(
        query: String,
        limit: Int = 50
    ): List<MessageSearchResult> {
        val owner = currentOwnerOrNull() ?: return emptyList()
        val normalizedQuery = query.trim()
        if (normalizedQuery.isEmpty()) return emptyList()

        // Loading and filtering both run on Dispatchers.IO, not on the caller's dispatcher.
        return withContext(Dispatchers.IO) {
            db.messageDao()
                .getSearchableTextMessages(owner)
                .asSequence()
                .filterNot { it.status.equals("system", ignoreCase = true) }
                .filter { it.text.contains(normalizedQuery, ignoreCase = true) }
                .take(limit)
                .toList()
        }
    }

    suspend fun getOrCreateChatId(nickname: String): String {
        val normalizedNickname = normalizeNickname(nickname)
        if (normalizedNickname.isBlank()) return ""

        val owner = currentOwnerOrNull() ?: return ""
        return db.withTransaction {
            getOrCreateChatEntity(owner, normalizedNickname).id
        }
    }

    suspend fun getMessageByServerId(serverMessageId: String): Message? {
        val owner = currentOwnerOrNull() ?: return null
        return db.messageDao()
            .getMessageByServerId(owner, serverMessageId)
            ?.toModel()
    }

    /**
     * False covers three cases: no owner, no row with that client id, or a row whose status is
     * anything but "sent", including "sending" and "error".
     */
    suspend fun isOutgoingMessageSent(
        clientMessageId: String
    ): Boolean {
        val owner = currentOwnerOrNull() ?: return false
        val message = db.messageDao()
            .getMessageByClientMessageId(owner, clientMessageId)
            ?: return false

        return message.status == STATUS_SENT
    }

    /**
     * The text doubles as the chat preview. The row is stored as "sending" under id
     * "<owner>_<clientMessageId>".
     */
    suspend fun addOutgoingPendingTextMessage(
        chatId: String,
        text: String,
        clientMessageId: String,
        sentAt: Long
    ) {
        insertOutgoingPendingMessage(
            chatId = chatId,
            clientMessageId = clientMessageId,
            type = MessageType.TEXT,
            text = text,
            fileName = null,
            mimeType = null,
            sizeBytes = null,
            imageWidth = null,
            imageHeight = null,
            imageThumbnail = null,
            imageBlurHash = null,
            localPath = null,
            previewText = text,
            sentAt = sentAt
        )
    }

    /**
     * Image rows keep an empty text and use IMAGE_PREVIEW_LABEL as the chat preview. Metadata such
     * as size or local path can be filled in later through updateOutgoingPendingImageMessage.
     */
    suspend fun addOutgoingPendingImageMessage(
        chatId: String,
        clientMessageId: String,
        fileName: String,
        mimeType: String,
        sizeBytes: Long?,
        imageWidth: Int? = null,
        imageHeight: Int? = null,
        imageThumbnail: String? = null,
        imageBlurHash: String? = null,
        localPath: String?,
        sentAt: Long
    ) {
        insertOutgoingPendingMessage(
            chatId = chatId,
            clientMessageId = clientMessageId,
            type = MessageType.IMAGE,
            text = "",
            fileName = fileName,
            mimeType = mimeType,
            sizeBytes = sizeBytes,
            imageWidth = imageWidth,
            imageHeight = imageHeight,
            imageThumbnail = imageThumbnail,
            imageBlurHash = imageBlurHash,
            localPath = localPath,
            previewText = IMAGE_PREVIEW_LABEL,
            sentAt = sentAt
        )
    }

    /**
     * Merge-style update of a pending image row: each null argument keeps the stored value, so a
     * field can be set or changed here but never cleared back to null. Status, chat and preview
     * are left as they were. Nothing happens when no owner is set or the client id is unknown.
     */
    suspend fun updateOutgoingPendingImageMessage(
        clientMessageId: String,
        fileName: String? = null,
        mimeType: String? = null,
        sizeBytes: Long? = null,
        imageWidth: Int? = null,
        imageHeight: Int? = null,
        imageThumbnail: String? = null,
        imageBlurHash: String? = null,
        localPath: String? = null
    ) {
        val owner = currentOwnerOrNull() ?: return
        val dao = db.messageDao()
        val message = dao.getMessageByClientMessageId(owner, clientMessageId) ?: return

        // The updated copy is written back through insertMessage and keeps the same row id.
        dao.insertMessage(
            message.copy(
                fileName = fileName ?: message.fileName,
                mimeType = mimeType ?: message.mimeType,
                sizeBytes = sizeBytes ?: message.sizeBytes,
                imageWidth = imageWidth ?: message.imageWidth,
                imageHeight = imageHeight ?: message.imageHeight,
                imageThumbnail = imageThumbnail ?: message.imageThumbnail,
                imageBlurHash = imageBlurHash ?: message.imageBlurHash,
                localPath = localPath ?: message.localPath
            )
        )
    }

    /**
     * A blank file name falls back to FILE_PREVIEW_LABEL for the preview only; the stored fileName
     * stays as given.
     */
    suspend fun addOutgoingPendingFileMessage(
        chatId: String,
        clientMessageId: String,
        fileName: String,
        mimeType: String,
        sizeBytes: Long,
        sentAt: Long
    ) {
        insertOutgoingPendingMessage(
            chatId = chatId,
            clientMessageId = clientMessageId,
            type = MessageType.FILE,
            text = "",
            fileName = fileName,
            mimeType = mimeType,
            sizeBytes = sizeBytes,
            imageWidth = null,
            imageHeight = null,
            imageThumbnail = null,
            imageBlurHash = null,
            localPath = null,
            previewText = fileName.ifBlank { FILE_PREVIEW_LABEL },
            sentAt = sentAt
        )
    }

    /**
     * A null server id, receive time or URL keeps the stored value. The status becomes "sent"
     * unconditionally, also for a row already marked "error".
     */
    suspend fun markOutgoingMessageSent(
        clientMessageId: String,
        serverMessageId: String?,
        serverReceivedAt: Long?,
        remoteUrl: String? = null
    ) {
        val owner = currentOwnerOrNull() ?: return
        val dao = db.messageDao()
        val message = dao.getMessageByClientMessageId(owner, clientMessageId) ?: return

        dao.insertMessage(
            message.copy(
                serverMessageId = serverMessageId ?: message.serverMessageId,
                remoteUrl = remoteUrl ?: message.remoteUrl,
                serverReceivedAt = serverReceivedAt ?: message.serverReceivedAt,
                status = STATUS_SENT
            )
        )
    }

    /**
     * A "sent" row is never downgraded, so an error report after a successful acknowledgement is
     * ignored. Unknown ids and a missing owner are no-ops.
     */
    suspend fun markOutgoingMessageError(clientMessageId: String) {
        val owner = currentOwnerOrNull() ?: return
        val message = db.messageDao()
            .getMessageByClientMessageId(owner, clientMessageId)
            ?: return

        if (message.status == STATUS_SENT) return

        db.messageDao().updateMessageSimpleStatus(
            ownerNickname = owner,
            clientMessageId = clientMessageId,
            status = STATUS_ERROR
        )
    }

    suspend fun updateMessageLocalPath(
        messageId: String,
        localPath: String
    ) {
        val owner = currentOwnerOrNull() ?: return
        db.messageDao().updateMessageLocalPath(
            ownerNickname = owner,
            messageId = messageId,
            localPath = localPath
        )
    }

    /**
     * serverImageId is the bare server id. It gets the prefix from imageMessageServerId so it
     * matches the row written by receiveIncomingImageMessage; for example, "42" becomes "img_42".
     * A null localPath is passed on as is.
     */
    suspend fun updateIncomingImageDownloadState(
        serverImageId: String,
        localPath: String?,
        status: String
    ) {
        val owner = currentOwnerOrNull() ?: return
        db.messageDao().updateMessageLocalPathAndStatusByServerId(
            ownerNickname = owner,
            serverMessageId = imageMessageServerId(serverImageId),
            localPath = localPath,
            status = status
        )
    }

    /**
     * Uses the same "img_" mapping as updateIncomingImageDownloadState but changes only the
     * status.
     */
    suspend fun updateIncomingImageStatus(
        serverImageId: String,
        status: String
    ) {
        val owner = currentOwnerOrNull() ?: return
        db.messageDao().updateMessageStatusByServerId(
            ownerNickname = owner,
            serverMessageId = imageMessageServerId(serverImageId),
            status = status
        )
    }

    /**
     * The row is read before deletion only to learn its chatId. After the delete, the preview is
     * recomputed from the newest remaining message, or set to "" when the chat is now empty. Both
     * steps share one transaction, so the preview is not left pointing at the deleted row. The
     * delete does not look at the row's status.
     */
    suspend fun removeOutgoingPendingMessage(clientMessageId: String) {
        val owner = currentOwnerOrNull() ?: return
        db.withTransaction {
            val message = db.messageDao()
                .getMessageByClientMessageId(owner, clientMessageId)
                ?: return@withTransaction

            db.messageDao().deleteMessageByClientMessageId(owner, clientMessageId)
            refreshChatLastMessage(owner, message.chatId)
        }
    }

    /**
     * Excluded ids are trimmed, blank ones are dropped and duplicates removed; for example, {" a
     * ", "", "a"} becomes ["a"]. If nothing remains, the unfiltered query marks every sending row
     * of the owner. Otherwise markSendingMessagesErrorExcept receives the cleaned list.
     */
    suspend fun markAllSendingMessagesError(
        excludedClientMessageIds: Set<String> = emptySet()
    ) {
        val owner = currentOwnerOrNull() ?: return
        val excludedIds = excludedClientMessageIds
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

        if (excludedIds.isEmpty()) {
            db.messageDao().markAllSendingMessagesError(owner)
        } else {
            db.messageDao().markSendingMessagesErrorExcept(owner, excludedIds)
        }
    }

    /**
     * Stored as an incoming TEXT row with id "<owner>_srv_<serverMessageId>", and the text also
     * becomes the preview. The sender's chat is created when missing. A non-blank clientMessageId
     * already present among incoming rows of that chat turns the call into a no-op.
     */
    suspend fun receiveIncomingTextMessage(
        fromNickname: String,
        text: String,
        serverMessageId: String,
        sentAt: Long,
        serverReceivedAt: Long,
        clientMessageId: String? = null
    ) {
        insertIncomingMessage(
            fromNickname = normalizeNickname(fromNickname),
            serverMessageId = serverMessageId,
            type = MessageType.TEXT,
            text = text,
            fileName = null,
            mimeType = null,
            sizeBytes = null,
            imageWidth = null,
            imageHeight = null,
            imageThumbnail = null,
            imageBlurHash = null,
            localPath = null,
            remoteUrl = null,
            sentAt = sentAt,
            serverReceivedAt = serverReceivedAt,
            previewText = text,
            clientMessageId = clientMessageId
        )
    }

    /**
     * The default status follows the download state: with no local file yet the row is
     * "downloading", and with a local path it is "sent". The server id gets the "img_" prefix, the
     * form that updateIncomingImageDownloadState and pendingIncomingImageDownloads look for. The
     * download path is kept as remoteUrl so a download can be rebuilt later.
     */
    suspend fun receiveIncomingImageMessage(
        image: IncomingServerImage,
        localPath: String?,
        status: String = if (localPath == null) STATUS_DOWNLOADING else STATUS_SENT
    ) {
        insertIncomingMessage(
            fromNickname = normalizeNickname(image.from),
            serverMessageId = imageMessageServerId(image.serverImageId),
            type = MessageType.IMAGE,
            text = "",
            fileName = image.fileName,
            mimeType = image.mimeType,
            sizeBytes = image.sizeBytes,
            imageWidth = image.width,
            imageHeight = image.height,
            imageThumbnail = image.thumbnail,
            imageBlurHash = image.blurHash,
            localPath = localPath,
            remoteUrl = image.downloadPath,
            sentAt = image.sentAt,
            serverReceivedAt = image.serverReceivedAt,
            previewText = IMAGE_PREVIEW_LABEL,
            status = status
        )
    }

    /**
     * File links are stored under the "file_" prefix and without a local path. Unlike images, they
     * get status "sent" at once through insertIncomingMessage's default.
     */
    suspend fun receiveIncomingFileMessage(
        fileLink: IncomingServerFileLink,
        remoteUrl: String
    ) {
        val normalizedFrom = normalizeNickname(fileLink.from)
        val serverId = fileMessageServerId(fileLink.serverFileLinkId)
        val previewText = fileLink.fileName.ifBlank { FILE_PREVIEW_LABEL }

        insertIncomingMessage(
            fromNickname = normalizedFrom,
            serverMessageId = serverId,
            type = MessageType.FILE,
            text = "",
            fileName = fileLink.fileName,
            mimeType = fileLink.mimeType,
            sizeBytes = fileLink.sizeBytes,
            imageWidth = null,
            imageHeight = null,
            imageThumbnail = null,
            imageBlurHash = null,
            localPath = null,
            remoteUrl = remoteUrl,
            sentAt = fileLink.sentAt,
            serverReceivedAt = fileLink.serverReceivedAt,
            previewText = previewText
        )
    }

    /**
     * With no owner, a placeholder Chat with an empty id is returned and nothing is stored.
     * Blankness is not checked here; addChatIfNotExists checks it before calling in. An existing
     * chat with the same normalized nickname is returned unchanged, so repeated calls leave a
     * single row.
     */
    suspend fun addChat(nickname: String): Chat {
        val normalizedNickname = normalizeNickname(nickname)
        val owner = currentOwnerOrNull() ?: return Chat(
            id = "",
            nickname = normalizedNickname,
            lastMessage = "",
            isOnline = false,
            hasUnread = false
        )

        return db.withTransaction {
            getOrCreateChatEntity(owner, normalizedNickname).toModel()
        }
    }

    /**
     * Passing the already normalized name to addChat is fine, because normalizeNickname leaves
     * "@"- and "&"-prefixed names unchanged.
     */
    suspend fun addChatIfNotExists(nickname: String) {
        val normalizedNickname = normalizeNickname(nickname)
        if (normalizedNickname.isBlank()) return
        addChat(normalizedNickname)
    }

    /**
     * Keys starting with "&" are treated as channel handles and all others as nicknames. A key
     * that normalizes to blank, such as "&" alone, is ignored. updatedAt is the wall-clock time of
     * this call.
     */
    suspend fun rememberVerifiedStatus(
        entityKey: String,
        isVerified: Boolean
    ) {
        val owner = currentOwnerOrNull() ?: return
        val normalizedEntityKey = normalizeEntityKey(entityKey)
        if (normalizedEntityKey.isBlank()) return

        db.verifiedStatusDao().upsertVerifiedStatus(
            VerifiedStatusEntity(
                ownerNickname = owner,
                entityKey = normalizedEntityKey,
                isVerified = isVerified,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    suspend fun rememberVerifiedStatuses(statuses: List<Pair<String, Boolean>>) {
        val owner = currentOwnerOrNull() ?: return
        val updatedAt = System.currentTimeMillis()
        val entities = statuses
            .mapNotNull { (entityKey, isVerified) ->
                val normalizedEntityKey = normalizeEntityKey(entityKey)
                if (normalizedEntityKey.isBlank()) {
                    null
                } else {
                    VerifiedStatusEntity(
                        ownerNickname = owner,
                        entityKey = normalizedEntityKey,
                        isVerified = isVerified,
                        updatedAt = updatedAt
                    )
                }
            }
            .distinctBy { entity -> entity.entityKey }

        if (entities.isEmpty()) return
        db.verifiedStatusDao().upsertVerifiedStatuses(entities)
    }

    /**
     * Only the preview text changes; the unread and online flags stay. Blank nicknames are
     * ignored, and this method does not create a missing chat.
     */
    suspend fun updateChatPreviewByNickname(nickname: String, previewText: String) {
        val owner = currentOwnerOrNull() ?: return
        val normalizedNickname = normalizeNickname(nickname)
        if (normalizedNickname.isBlank()) return
        db.chatDao().updateLastMessageByNickname(owner, normalizedNickname, previewText)
    }

    /**
     * There is no blank check here: a blank nickname normalizes to "" and is passed on as is.
     */
    suspend fun setChatOnlineByNickname(nickname: String, isOnline: Boolean) {
        val owner = currentOwnerOrNull() ?: return
        db.chatDao().updateOnlineStatusByNickname(owner, normalizeNickname(nickname), isOnline)
    }

    suspend fun setChatUnread(chatId: String, hasUnread: Boolean) {
        val owner = currentOwnerOrNull() ?: return
        db.chatDao().updateUnreadStatus(owner, chatId, hasUnread)
    }

    suspend fun setChatUnreadByNickname(nickname: String, hasUnread: Boolean) {
        val owner = currentOwnerOrNull() ?: return
        db.chatDao().updateUnreadStatusByNickname(owner, normalizeNickname(nickname), hasUnread)
    }

    suspend fun applyOnlineUsersSnapshot(nicknames: List<String>) {
        val owner = currentOwnerOrNull() ?: return
        db.withTransaction {
            db.chatDao().markAllOffline(owner)
            nicknames
                .asSequence()
                .map(::normalizeNickname)
                .filter { it.isNotBlank() }
                .distinct()
                .forEach { nickname ->
                    db.chatDao().updateOnlineStatusByNickname(owner, nickname, true)
                }
        }
    }

    suspend fun markAllChatsOffline() {
        val owner = currentOwnerOrNull() ?: return
        db.chatDao().markAllOffline(owner)
    }

    /**
     * Each message goes through insertIncomingMessage in its own transaction, so a failure
     * part-way keeps the messages already saved. All are stored as TEXT with status "sent". Rows
     * already stored under the same server id are skipped.
     */
    suspend fun saveUndeliveredMessages(messages: List<IncomingServerMessage>) {
        messages.forEach { message ->
            insertIncomingMessage(
                fromNickname = normalizeNickname(message.from),
                serverMessageId = message.serverMessageId,
                type = MessageType.TEXT,
                text = message.text,
                fileName = null,
                mimeType = null,
                sizeBytes = null,
                imageWidth = null,
                imageHeight = null,
                imageThumbnail = null,
                imageBlurHash = null,
                localPath = null,
                remoteUrl = null,
                sentAt = message.sentAt,
                serverReceivedAt = message.serverReceivedAt,
                previewText = message.text,
                clientMessageId = message.clientMessageId
            )
        }
    }

    /**
     * Imports one conversation's history into the chat with peerNickname inside one transaction,
     * creating the chat if needed. Each message is skipped, merged into a matching local row, or
     * inserted as a new "sent" row. The preview is recomputed once at the end. Unlike
     * insertIncomingMessage, this never touches the unread flag. A blank peer or an empty list
     * returns before any write.
     */
    suspend fun saveChatHistoryMessages(
        peerNickname: String,
        messages: List<IncomingServerMessage>
    ) {
        val owner = currentOwnerOrNull() ?: return
        val normalizedPeer = normalizeNickname(peerNickname)
        if (normalizedPeer.isBlank() || messages.isEmpty()) return

        db.withTransaction {
            val chat = getOrCreateChatEntity(owner, normalizedPeer)

            // The server id is trimmed. An empty one disables the duplicate check below and forces
            // a locally built row id.
            messages.forEach { message ->
                val serverMessageId = message.serverMessageId.trim()
                val clientMessageId = message.clientMessageId
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                val fromNickname = normalizeNickname(message.from)
                val toNickname = normalizeNickname(message.to.orEmpty())
                // isFromOwner sets isMine on new rows and also decides which side is searched for
                // an existing row.
                val isFromOwner = fromNickname == owner
                // Both ends must be the owner or the peer, in either direction, and an
                // owner-to-owner message also passes. With owner "@me" and peer "@bob", a message
                // from "bob" to "@me" is kept, while one from "@bob" to "@eve" is dropped.
                val participantMatches =
                    fromNickname == owner || fromNickname == normalizedPeer
                val targetMatches =
                    toNickname == owner || toNickname == normalizedPeer
                val hasRequiredRoute =
                    fromNickname.isNotBlank() && toNickname.isNotBlank()

                // Only messages exchanged between the owner and this peer belong to the chat
                if (
                    !hasRequiredRoute ||
                    !participantMatches ||
                    !targetMatches ||
                    message.text.isEmpty()
                ) return@forEach

                // A message whose server id is already stored is skipped, so re-importing the same
                // history adds no rows.
                if (
                    serverMessageId.isNotEmpty() &&
                    db.messageDao().countByServerMessageId(owner, serverMessageId) > 0
                ) return@forEach

                // A row with the same client id, chat and isMine value counts as the same message.
                // Matching on isMine keeps an own message from merging with a peer message that
                // reuses the id.
                val existing = clientMessageId
                    ?.let {
                        db.messageDao().getMessageByClientMessageIdInChat(
                            ownerNickname = owner,
                            chatId = chat.id,
                            clientMessageId = it,
                            isMine = isFromOwner
                        )
                    }

                // The merge keeps local content and adopts only server data. A blank server id
                // keeps the stored one, a non-positive serverReceivedAt keeps the stored time, and
                // the status becomes "sent" even for rows marked "error".
                if (existing != null) {
                    db.messageDao().insertMessage(
                        existing.copy(
                            serverMessageId = serverMessageId.ifBlank {
                                existing.serverMessageId
                            },
                            serverReceivedAt = message.serverReceivedAt
                                .takeIf { it > 0L }
                                ?: existing.serverReceivedAt,
                            status = STATUS_SENT
                        )
                    )
                } else {
                    // Local id used when the server did not provide a message id
                    val fallbackId = clientMessageId?.let { clientId ->
                        "${owner}_hist_${chat.id}_${clientId}_${message.sentAt}"
                    } ?: "${owner}_hist_${chat.id}_${message.sentAt}_${messages.indexOf(message)}"
                    // With a server id, the row id follows insertIncomingMessage's
                    // "<owner>_srv_<id>" scheme, so both paths give the same message the same id.
                    // Otherwise the fallback is used: owner "@me", chat "c1", client id "x" and
                    // sentAt 100 give "@me_hist_c1_x_100". Without a client id, the message's list
                    // index is appended instead.
                    val rowId = if (serverMessageId.isNotEmpty()) {
                        "${owner}_srv_$serverMessageId"
                    } else {
                        fallbackId
                    }
                    // A serverReceivedAt of 0 or less is stored as null rather than as a time.
                    db.messageDao().insertMessage(
                        MessageEntity(
                            id = rowId,
                            ownerNickname = owner,
                            chatId = chat.id,
                            clientMessageId = clientMessageId,
                            serverMessageId = serverMessageId.takeIf { it.isNotEmpty() },
                            type = MessageType.TEXT.name,
                            text = message.text,
                            fileName = null,
                            mimeType = null,
                            sizeBytes = null,
                            imageWidth = null,
                            imageHeight = null,
                            imageThumbnail = null,
                            imageBlurHash = null,
                            localPath = null,
                            remoteUrl = null,
                            isMine = isFromOwner,
                            sentAt = message.sentAt,
                            serverReceivedAt = message.serverReceivedAt.takeIf { it > 0L },
                            status = STATUS_SENT
                        )
                    )
                }
            }

            // Runs once after the loop, so the preview reflects the newest message whether it was
            // inserted, merged or already present.
            refreshChatLastMessage(owner, chat.id)
        }
    }

    /**
     * Keeps the chat row but removes its messages, empties the preview and clears unread, all in
     * one transaction.
     */
    suspend fun clearChatMessages(chatId: String) {
        val owner = currentOwnerOrNull() ?: return
        db.withTransaction {
            db.messageDao().deleteMessagesByChatId(owner, chatId)
            db.chatDao().updateLastMessage(owner, chatId, "")
            db.chatDao().updateUnreadStatus(owner, chatId, false)
        }
    }

    /**
     * The chat's messages and the chat row are deleted in the same transaction, so neither is
     * removed without the other.
     */
    suspend fun deleteChat(chatId: String) {
        val owner = currentOwnerOrNull() ?: return
        db.withTransaction {
            db.messageDao().deleteMessagesByChatId(owner, chatId)
            db.chatDao().deleteChat(owner, chatId)
        }
    }

    /**
     * Needs no owner and wipes every table for all owners. It runs on Dispatchers.IO because Room
     * does not allow clearAllTables on the main thread.
     */
    suspend fun clearLocalDatabase() {
        withContext(Dispatchers.IO) {
            db.clearAllTables()
        }
    }

    /**
     * Rebuilds IncomingServerImage requests from stored rows so that unfinished downloads can be
     * started again. Only rows whose server id starts with "img_" are used, and stripping the
     * prefix undoes imageMessageServerId, so "img_42" gives "42". Rows missing a chat, a non-blank
     * file name or MIME type, a size, or a non-blank remote URL are silently dropped, not marked.
     */
    suspend fun pendingIncomingImageDownloads(): List<IncomingServerImage> {
        val owner = currentOwnerOrNull() ?: return emptyList()
        return db.messageDao()
            .getPendingIncomingImageDownloads(owner)
            .mapNotNull { message ->
                val serverId = message.serverMessageId.orEmpty()
                if (!serverId.startsWith("img_")) return@mapNotNull null

                val serverImageId = serverId.removePrefix("img_")
                val chat = db.chatDao().getChat(owner, message.chatId)
                    ?: return@mapNotNull null
                val fileName = message.fileName?.takeIf { it.isNotBlank() }
                    ?: return@mapNotNull null
                val mimeType = message.mimeType?.takeIf { it.isNotBlank() }
                    ?: return@mapNotNull null
                val sizeBytes = message.sizeBytes ?: return@mapNotNull null
                val downloadPath = message.remoteUrl?.takeIf { it.isNotBlank() }
                    ?: return@mapNotNull null

                // from is the chat's peer nickname and to is left null. A missing serverReceivedAt
                // falls back to sentAt, and expiresAt is 0.
                IncomingServerImage(
                    serverImageId = serverImageId,
                    clientMessageId = message.clientMessageId,
                    from = chat.nickname,
                    to = null,
                    fileName = fileName,
                    mimeType = mimeType,
                    sizeBytes = sizeBytes,
                    width = message.imageWidth,
                    height = message.imageHeight,
                    thumbnail = message.imageThumbnail,
                    blurHash = message.imageBlurHash,
                    sentAt = message.sentAt,
                    serverReceivedAt = message.serverReceivedAt ?: message.sentAt,
                    expiresAt = 0L,
                    downloadPath = downloadPath
                )
            }
    }

    internal fun normalizeNickname(nickname: String): String {
        val trimmedNickname = nickname.trim()
        if (trimmedNickname.isBlank()) return ""

        return when {
            trimmedNickname.startsWith("&") || trimmedNickname.startsWith("@") -> trimmedNickname
            else -> "@$trimmedNickname"
        }
    }

    /**
     * Differs from normalizeNickname only for "&" keys, which go through normalizeChannelHandle. A
     * bare "&" becomes "" and is then ignored by callers, where normalizeNickname would keep it.
     * "&news" stays "&news".
     */
    private fun normalizeEntityKey(entityKey: String): String {
        val trimmedKey = entityKey.trim()
        if (trimmedKey.isBlank()) return ""

        return when {
            trimmedKey.startsWith("&") -> normalizeChannelHandle(trimmedKey)
            else -> normalizeNickname(trimmedKey)
        }
    }

    /**
     * Strips one leading "&" and adds it back, rejecting a handle with nothing after the "&".
     * "&&x" therefore comes back unchanged as "&&x".
     */
    private fun normalizeChannelHandle(channel: String): String {
        var result = channel.trim()
        if (result.isEmpty()) return ""
        if (result.startsWith("&")) result = result.drop(1)
        if (result.isEmpty()) return ""
        return "&$result"
    }

    /**
     * Must match the previews chosen on insert (the text, IMAGE_PREVIEW_LABEL, or the file name or
     * FILE_PREVIEW_LABEL), so a recomputed preview looks like the one written originally. An
     * unknown type string is treated as TEXT, the same fallback as MessageEntity.toModel.
     */
    private fun toPreviewText(entity: MessageEntity): String {
        val messageType = runCatching { MessageType.valueOf(entity.type) }
            .getOrDefault(MessageType.TEXT)

        return when (messageType) {
            MessageType.TEXT -> entity.text
            MessageType.IMAGE -> IMAGE_PREVIEW_LABEL
            MessageType.FILE -> entity.fileName?.takeIf { it.isNotBlank() } ?: FILE_PREVIEW_LABEL
        }
    }

    private suspend fun insertOutgoingPendingMessage(
        chatId: String,
        clientMessageId: String,
        type: MessageType,
        text: String,
        fileName: String?,
        mimeType: String?,
        sizeBytes: Long?,
        imageWidth: Int?,
        imageHeight: Int?,
        imageThumbnail: String?,
        imageBlurHash: String?,
        localPath: String?,
        previewText: String,
        sentAt: Long
    ) {
        val owner = currentOwnerOrNull() ?: return

        db.withTransaction {
            db.messageDao().insertMessage(
                MessageEntity(
                    id = "${owner}_$clientMessageId",
                    ownerNickname = owner,
                    chatId = chatId,
                    clientMessageId = clientMessageId,
                    serverMessageId = null,
                    type = type.name,
                    text = text,
                    fileName = fileName,
                    mimeType = mimeType,
                    sizeBytes = sizeBytes,
                    imageWidth = imageWidth,
                    imageHeight = imageHeight,
                    imageThumbnail = imageThumbnail,
                    imageBlurHash = imageBlurHash,
                    localPath = localPath,
                    remoteUrl = null,
                    isMine = true,
                    sentAt = sentAt,
                    serverReceivedAt = null,
                    status = STATUS_SENDING
                )
            )

            db.chatDao().updateLastMessage(
                ownerNickname = owner,
                chatId = chatId,
                message = previewText
            )
        }
    }

    /**
     * Common path for every incoming message. The sender's chat is looked up or created first. The
     * message is then dropped when its server id is already stored, or when a non-blank client id
     * already exists among incoming rows of that chat. Only a new row updates the preview and sets
     * unread, and a skipped duplicate still leaves a newly created chat in place.
     */
    private suspend fun insertIncomingMessage(
        fromNickname: String,
        serverMessageId: String,
        type: MessageType,
        text: String,
        fileName: String?,
        mimeType: String?,
        sizeBytes: Long?,
        imageWidth: Int?,
        imageHeight: Int?,
        imageThumbnail: String?,
        imageBlurHash: String?,
        localPath: String?,
        remoteUrl: String?,
        sentAt: Long,
        serverReceivedAt: Long,
        previewText: String,
        clientMessageId: String? = null,
        status: String = STATUS_SENT
    ) {
        val owner = currentOwnerOrNull() ?: return
        // Normalizing a second time changes nothing, because normalizeNickname is idempotent.
        val normalizedFromNickname = normalizeNickname(fromNickname)

        db.withTransaction {
            val chat = getOrCreateChatEntity(owner, normalizedFromNickname)

            val alreadyExists =
                db.messageDao().countByServerMessageId(owner, serverMessageId) > 0
            // return@withTransaction leaves only the lambda, so the transaction commits whatever
            // it has written so far, including a new chat row.
            if (alreadyExists) return@withTransaction

            val normalizedClientMessageId = clientMessageId
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            if (
                normalizedClientMessageId != null &&
                db.messageDao().countIncomingByClientMessageIdInChat(
                    ownerNickname = owner,
                    chatId = chat.id,
                    clientMessageId = normalizedClientMessageId
                ) > 0
            ) return@withTransaction

            // Uses the same id scheme as new server-id rows in saveChatHistoryMessages.
            db.messageDao().insertMessage(
                MessageEntity(
                    id = "${owner}_srv_$serverMessageId",
                    ownerNickname = owner,
                    chatId = chat.id,
                    clientMessageId = normalizedClientMessageId,
                    serverMessageId = serverMessageId,
                    type = type.name,
                    text = text,
                    fileName = fileName,
                    mimeType = mimeType,
                    sizeBytes = sizeBytes,
                    imageWidth = imageWidth,
                    imageHeight = imageHeight,
                    imageThumbnail = imageThumbnail,
                    imageBlurHash = imageBlurHash,
                    localPath = localPath,
                    remoteUrl = remoteUrl,
                    isMine = false,
                    sentAt = sentAt,
                    serverReceivedAt = serverReceivedAt,
                    status = status
                )
            )

            db.chatDao().updateLastMessage(
                ownerNickname = owner,
                chatId = chat.id,
                message = previewText
            )

            db.chatDao().updateUnreadStatus(
                ownerNickname = owner,
                chatId = chat.id,
                hasUnread = true
            )
        }
    }

    /**
     * Treats the empty string, either the default or the result of a whitespace-only
     * setOwnerNickname, as no owner.
     */
    private fun currentOwnerOrNull(): String? {
        return ownerNickname.takeIf { it.isNotEmpty() }
    }

    /**
     * An emptied chat gets an empty preview rather than keeping the text of a removed message.
     */
    private suspend fun refreshChatLastMessage(
        ownerNickname: String,
        chatId: String
    ) {
        val latestMessage = db.messageDao().getLatestMessageForChat(ownerNickname, chatId)
        db.chatDao().updateLastMessage(
            ownerNickname = ownerNickname,
            chatId = chatId,
            message = latestMessage?.let(::toPreviewText).orEmpty()
        )
    }

    /**
     * Looks up the chat by owner and normalized nickname. Callers run it inside withTransaction,
     * so the check and the insert happen together.
     */
    private suspend fun getOrCreateChatEntity(
        ownerNickname: String,
        nickname: String
    ): ChatEntity {
        val existingChat = db.chatDao().getChatByNickname(ownerNickname, nickname)
        if (existingChat != null) {
            return existingChat
        }

        return createChatEntity(ownerNickname, nickname).also { newChat ->
            db.chatDao().insertChat(newChat)
        }
    }

    /**
     * The id is the owner followed by a random UUID, so ids differ between owners and between
     * repeated creations for the same nickname.
     */
    private fun createChatEntity(ownerNickname: String, nickname: String): ChatEntity {
        return ChatEntity(
            id = "${ownerNickname}_${UUID.randomUUID()}",
            ownerNickname = ownerNickname,
            nickname = nickname,
            lastMessage = "",
            isOnline = false,
            hasUnread = false
        )
    }

    /**
     * The default 0 is used where no latest-message time is available, as in getChat and addChat.
     */
    private fun ChatEntity.toModel(lastMessageSentAt: Long = 0L): Chat {
        return Chat(
            id = id,
            nickname = nickname,
            lastMessage = lastMessage,
            isOnline = isOnline,
            hasUnread = hasUnread,
            lastMessageSentAt = lastMessageSentAt
        )
    }

    private fun VerifiedStatusEntity.toModel(): VerifiedStatus {
        return VerifiedStatus(
            entityKey = entityKey,
            isVerified = isVerified,
            updatedAt = updatedAt
        )
    }

    /**
     * type is stored as the enum name; an unreadable value falls back to TEXT instead of throwing.
     */
    private fun MessageEntity.toModel(): Message {
        val messageType = runCatching { MessageType.valueOf(type) }
            .getOrDefault(MessageType.TEXT)

        return Message(
            id = id,
            chatId = chatId,
            clientMessageId = clientMessageId,
            serverMessageId = serverMessageId,
            type = messageType,
            text = text,
            fileName = fileName,
            mimeType = mimeType,
            sizeBytes = sizeBytes,
            imageWidth = imageWidth,
            imageHeight = imageHeight,
            imageThumbnail = imageThumbnail,
            imageBlurHash = imageBlurHash,
            localPath = localPath,
            remoteUrl = remoteUrl,
            isMine = isMine,
            sentAt = sentAt,
            serverReceivedAt = serverReceivedAt,
            status = status
        )
    }

    /**
     * These status strings are written to and compared with the stored status column, so changing
     * one leaves existing rows with the old text.
     */
    private companion object {
        const val STATUS_SENDING = "sending"
        const val STATUS_DOWNLOADING = "downloading"
        const val STATUS_SENT = "sent"
        const val STATUS_ERROR = "error"
        const val IMAGE_PREVIEW_LABEL = "Фото"
        const val FILE_PREVIEW_LABEL = "Файл"

        /**
         * pendingIncomingImageDownloads checks for and strips the literal "img_", so this prefix
         * and that check must change together.
         */
        fun imageMessageServerId(serverImageId: String): String {
            return "img_$serverImageId"
        }

        /**
         * File-link rows use the "file_" prefix, which keeps them apart from the "img_" image
         * rows.
         */
        fun fileMessageServerId(serverFileLinkId: String): String {
            return "file_$serverFileLinkId"
        }
    }
}
