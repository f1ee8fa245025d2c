/*
 * Room access to secret_chats, where each owner has a separate set of rows. The list query joins
 * each chat with its newest message time from the messages table and sorts by it. Single-row reads
 * and writes address a chat by ownerNickname plus secretChatId, and replace-on-conflict inserts
 * overwrite whole rows. Partial updates change the status, the unread flag or the local-session
 * and security-code fields without touching the other columns.
 */
package com.meltanex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SecretChatDao {
    /**
     * MAX(sentAt) is NULL for a chat with no messages, so COALESCE falls back to updatedAt. An
     * empty chat updated at 500 therefore sorts below a chat whose latest message is at 900.
     */
    @Query(
        "SELECT secret_chats.*, " +
            "(SELECT MAX(messages.sentAt) FROM messages " +
            "WHERE messages.ownerNickname = secret_chats.ownerNickname " +
            "AND messages.chatId = secret_chats.secretChatId) AS latestMessageSentAt " +
            "FROM secret_chats " +
            "WHERE secret_chats.ownerNickname = :ownerNickname " +
            "ORDER BY COALESCE(latestMessageSentAt, secret_chats.updatedAt) DESC"
    )
    fun observeSecretChats(ownerNickname: String): Flow<List<SecretChatWithLatestMessageAt>>

    @Query(
        "SELECT * FROM secret_chats " +
            "WHERE ownerNickname = :ownerNickname AND secretChatId = :secretChatId LIMIT 1"
    )
    suspend fun getSecretChat(ownerNickname: String, secretChatId: String): SecretChatEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSecretChat(chat: SecretChatEntity)

    /**
     * A row matching an existing key replaces that whole row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSecretChats(chats: List<SecretChatEntity>)

    @Query(
        "UPDATE secret_chats SET status = :status, closedByNickname = :closedByNickname, " +
            "closedAt = :closedAt, updatedAt = :updatedAt " +
            "WHERE ownerNickname = :ownerNickname AND secretChatId = :secretChatId"
    )
    /**
     * All four fields are written as given, so null clears closedByNickname or closedAt.
     */
    suspend fun updateSecretChatStatus(
        ownerNickname: String,
        secretChatId: String,
        status: String,
        closedByNickname: String?,
        closedAt: Long?,
        updatedAt: Long
    )

    @Query(
        "UPDATE secret_chats SET hasLocalSession = 1, " +
            "currentSecurityCode = COALESCE(:securityCode, currentSecurityCode), " +
            "securityCodeStatus = CASE WHEN currentSecurityCode = :securityCode " +
            "THEN securityCodeStatus ELSE 'changed' END, " +
            "updatedAt = :updatedAt " +
            "WHERE ownerNickname = :ownerNickname AND secretChatId = :secretChatId"
    )
    /**
     * In SQLite the CASE reads the row's old currentSecurityCode. If the stored code is "A" and
     * "A" is passed, the status stays the same. If "B" is passed, the code becomes "B" and the
     * status becomes 'changed'.
     */
    suspend fun markSecretChatHasLocalSession(
        ownerNickname: String,
        secretChatId: String,
        securityCode: String?,
        updatedAt: Long
    )

    @Query(
        "UPDATE secret_chats SET hasUnread = :hasUnread " +
            "WHERE ownerNickname = :ownerNickname AND secretChatId = :secretChatId"
    )
    suspend fun updateUnreadStatus(
        ownerNickname: String,
        secretChatId: String,
        hasUnread: Boolean
    )

    @Query(
        "DELETE FROM secret_chats " +
            "WHERE ownerNickname = :ownerNickname AND secretChatId = :secretChatId"
    )
    /**
     * Only the chat row is removed; this statement does not touch messages in the messages table.
     */
    suspend fun deleteSecretChat(ownerNickname: String, secretChatId: String)
}
