/*
 * Room queries over the messages table, each filtered by ownerNickname so that rows stored for
 * different owners never mix. Reads include a live list for one chat, lookups by client id, server
 * id or row id, and a scan for incoming images that are not yet downloaded. Writes either replace
 * whole rows on a key conflict or patch the status, ids and local path in place. The two
 * mark-error updates move rows still in 'sending' to 'error'.
 */
package com.meltanex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.meltanex.app.data.model.MessageSearchResult
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /**
     * Room re-runs this query whenever the messages table changes, so collectors get the chat's
     * full list again, oldest first.
     */
    @Query("SELECT * FROM messages WHERE ownerNickname = :ownerNickname AND chatId = :chatId ORDER BY sentAt ASC")
    fun observeMessages(ownerNickname: String, chatId: String): Flow<List<MessageEntity>>

    /**
     * No type filter is applied here, so rows of every type come back, newest first, and id
     * decides the order when sentAt values are equal.
     */
    @Query("SELECT * FROM messages WHERE ownerNickname = :ownerNickname ORDER BY sentAt DESC, id DESC")
    suspend fun getSearchableTextMessages(ownerNickname: String): List<MessageSearchResult>

    /**
     * Returns null when the chat has no messages; of two rows with the same sentAt, the one with
     * the larger id wins.
     */
    @Query("SELECT * FROM messages WHERE ownerNickname = :ownerNickname AND chatId = :chatId ORDER BY sentAt DESC, id DESC LIMIT 1")
    suspend fun getLatestMessageForChat(ownerNickname: String, chatId: String): MessageEntity?

    @Query("SELECT * FROM messages WHERE ownerNickname = :ownerNickname AND clientMessageId = :clientMessageId LIMIT 1")
    suspend fun getMessageByClientMessageId(ownerNickname: String, clientMessageId: String): MessageEntity?

    @Query("SELECT COUNT(*) FROM messages WHERE ownerNickname = :ownerNickname AND chatId = :chatId AND clientMessageId = :clientMessageId AND isMine = 0")
    suspend fun countIncomingByClientMessageIdInChat(
        ownerNickname: String,
        chatId: String,
        clientMessageId: String
    ): Int

    /**
     * The same clientMessageId can exist as both an outgoing and an incoming row in one chat, so
     * isMine selects which copy is returned.
     */
    @Query("SELECT * FROM messages WHERE ownerNickname = :ownerNickname AND chatId = :chatId AND clientMessageId = :clientMessageId AND isMine = :isMine LIMIT 1")
    suspend fun getMessageByClientMessageIdInChat(
        ownerNickname: String,
        chatId: String,
        clientMessageId: String,
        isMine: Boolean
    ): MessageEntity?

    @Query("SELECT COUNT(*) FROM messages WHERE ownerNickname = :ownerNickname AND serverMessageId = :serverMessageId")
    suspend fun countByServerMessageId(ownerNickname: String, serverMessageId: String): Int

    /**
     * If several rows share a server id, only one of them is returned.
     */
    @Query("SELECT * FROM messages WHERE ownerNickname = :ownerNickname AND serverMessageId = :serverMessageId LIMIT 1")
    suspend fun getMessageByServerId(ownerNickname: String, serverMessageId: String): MessageEntity?

    @Query(
        "SELECT * FROM messages " +
            "WHERE ownerNickname = :ownerNickname " +
            "AND isMine = 0 " +
            "AND remoteUrl IS NOT NULL " +
            "AND (localPath IS NULL OR localPath = '') " +
            "AND type = 'image' " +
            "ORDER BY sentAt DESC, id DESC"
    )
    /**
     * Matches incoming image rows that have a remote URL but whose local path is null or an empty
     * string, newest first.
     */
    suspend fun getPendingIncomingImageDownloads(ownerNickname: String): List<MessageEntity>

    /**
     * A row with the same (id, ownerNickname) key is replaced as a whole, not merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: MessageEntity)

    /**
     * Each list element follows the same replace-on-key rule as the single insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<MessageEntity>)

    /**
     * serverMessageId is always overwritten, even with null. serverReceivedAt keeps its old value
     * when null is passed: with a stored 100 and an argument of null, it stays 100.
     */
    @Query("UPDATE messages SET status = :status, serverMessageId = :serverMessageId, serverReceivedAt = COALESCE(:serverReceivedAt, serverReceivedAt) WHERE ownerNickname = :ownerNickname AND clientMessageId = :clientMessageId")
    suspend fun updateMessageStatusByClientId(ownerNickname: String, clientMessageId: String, serverMessageId: String?, serverReceivedAt: Long?, status: String)

    /**
     * The given value is matched against both clientMessageId and the row id, so a caller can pass
     * either one.
     */
    @Query("UPDATE messages SET status = :status WHERE ownerNickname = :ownerNickname AND (clientMessageId = :clientMessageId OR id = :clientMessageId)")
    suspend fun updateMessageSimpleStatus(ownerNickname: String, clientMessageId: String, status: String)

    @Query("UPDATE messages SET status = :status WHERE ownerNickname = :ownerNickname AND serverMessageId = :serverMessageId")
    suspend fun updateMessageStatusByServerId(ownerNickname: String, serverMessageId: String, status: String)

    /**
     * The path and the status are written together in one statement, so no reader sees one changed
     * without the other.
     */
    @Query("UPDATE messages SET localPath = :localPath, status = :status WHERE ownerNickname = :ownerNickname AND serverMessageId = :serverMessageId")
    suspend fun updateMessageLocalPathAndStatusByServerId(ownerNickname: String, serverMessageId: String, localPath: String?, status: String)

    /**
     * Passing null clears the stored path.
     */
    @Query("UPDATE messages SET localPath = :localPath WHERE ownerNickname = :ownerNickname AND id = :messageId")
    suspend fun updateMessageLocalPath(ownerNickname: String, messageId: String, localPath: String?)

    @Query("DELETE FROM messages WHERE ownerNickname = :ownerNickname AND chatId = :chatId")
    suspend fun deleteMessagesByChatId(ownerNickname: String, chatId: String)

    @Query("DELETE FROM messages WHERE ownerNickname = :ownerNickname AND clientMessageId = :clientMessageId")
    suspend fun deleteMessageByClientMessageId(ownerNickname: String, clientMessageId: String)

    /**
     * Every row of this owner that is still 'sending' becomes 'error', whatever chat it belongs
     * to.
     */
    @Query("UPDATE messages SET status = 'error' WHERE ownerNickname = :ownerNickname AND status = 'sending'")
    suspend fun markAllSendingMessagesError(ownerNickname: String)

    /**
     * Rows with a null clientMessageId are always marked: NULL NOT IN (...) evaluates to NULL and
     * would not match, so the IS NULL check is what includes them.
     */
    @Query("UPDATE messages SET status = 'error' WHERE ownerNickname = :ownerNickname AND status = 'sending' AND (clientMessageId IS NULL OR clientMessageId NOT IN (:excludedClientMessageIds))")
    suspend fun markSendingMessagesErrorExcept(ownerNickname: String, excludedClientMessageIds: List<String>)
}
