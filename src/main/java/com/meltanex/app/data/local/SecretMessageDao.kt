/*
 * Room access to secret messages, with every query scoped by ownerNickname. Messages are observed
 * per chat in send order, looked up by client or server id, inserted once, updated when the server
 * acknowledges them, and deleted together per chat.
 */
package com.meltanex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SecretMessageDao {
    /**
     * Emits a new list, oldest sentAt first, each time Room sees the secret_messages table change.
     */
    @Query("SELECT * FROM secret_messages WHERE ownerNickname = :ownerNickname AND secretChatId = :secretChatId ORDER BY sentAt ASC")
    fun observeSecretMessages(ownerNickname: String, secretChatId: String): Flow<List<SecretMessageEntity>>

    /**
     * Returns null when no row matches, and only one row if several share the server id.
     */
    @Query("SELECT * FROM secret_messages WHERE ownerNickname = :ownerNickname AND serverSecretMessageId = :serverSecretMessageId LIMIT 1")
    suspend fun getMessageByServerSecretMessageId(ownerNickname: String, serverSecretMessageId: String): SecretMessageEntity?

    @Query("SELECT * FROM secret_messages WHERE ownerNickname = :ownerNickname AND clientMessageId = :clientMessageId LIMIT 1")
    suspend fun getMessageByClientMessageId(ownerNickname: String, clientMessageId: String): SecretMessageEntity?

    @Query("SELECT COUNT(*) FROM secret_messages WHERE ownerNickname = :ownerNickname AND serverSecretMessageId = :serverSecretMessageId")
    suspend fun countByServerSecretMessageId(ownerNickname: String, serverSecretMessageId: String): Int

    /**
     * An insert that collides with an existing key throws and leaves the stored row unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertSecretMessage(message: SecretMessageEntity)

    @Query(
        """
        UPDATE secret_messages
        SET status = :status, serverSecretMessageId = :serverSecretMessageId, serverReceivedAt = :serverReceivedAt, expiresAt = :expiresAt
        WHERE ownerNickname = :ownerNickname AND clientMessageId = :clientMessageId
        """,
    )
    /**
     * Writes the server acknowledgement onto the row matched by owner and clientMessageId. Null
     * arguments store NULL in those columns, and nothing changes when no row matches.
     */
    suspend fun updateMessageAck(
        ownerNickname: String,
        clientMessageId: String,
        serverSecretMessageId: String?,
        serverReceivedAt: Long?,
        expiresAt: Long?,
        status: String,
    )

    @Query("UPDATE secret_messages SET status = :status WHERE ownerNickname = :ownerNickname AND clientMessageId = :clientMessageId")
    suspend fun updateMessageStatus(ownerNickname: String, clientMessageId: String, status: String)

    /**
     * Deletes only this owner's copies of the chat's messages.
     */
    @Query("DELETE FROM secret_messages WHERE ownerNickname = :ownerNickname AND secretChatId = :secretChatId")
    suspend fun deleteMessagesForSecretChat(ownerNickname: String, secretChatId: String)
}
