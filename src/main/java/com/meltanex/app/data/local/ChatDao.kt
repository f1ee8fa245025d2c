/*
 * Declares the Room operations on the chats table, every one scoped by ownerNickname so that rows
 * of different owners never mix. A row can be addressed by id or by peer nickname. The id forms
 * match at most one row, since id is the primary key. The nickname forms can match several rows,
 * because nickname is not unique.
 */
package com.meltanex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {
    /**
     * Emits a new list whenever the chats table changes, ordered by id rather than by recency.
     */
    @Query("SELECT * FROM chats WHERE ownerNickname = :ownerNickname ORDER BY id ASC")
    fun observeChats(ownerNickname: String): Flow<List<ChatWithLatestMessageAt>>

    /**
     * Returns null when the id exists only under another owner.
     */
    @Query("SELECT * FROM chats WHERE id = :chatId AND ownerNickname = :ownerNickname")
    suspend fun getChat(ownerNickname: String, chatId: String): ChatEntity?

    @Query("SELECT * FROM chats WHERE ownerNickname = :ownerNickname AND nickname = :nickname LIMIT 1")
    suspend fun getChatByNickname(ownerNickname: String, nickname: String): ChatEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChat(chat: ChatEntity)

    /**
     * With REPLACE, an incoming row with an existing id overwrites every column, including
     * isOnline and hasUnread.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChats(chats: List<ChatEntity>)

    @Query("UPDATE chats SET lastMessage = :message WHERE id = :chatId AND ownerNickname = :ownerNickname")
    suspend fun updateLastMessage(ownerNickname: String, chatId: String, message: String)

    /**
     * Unlike getChatByNickname, which stops at one row, this updates every owned chat with that
     * nickname.
     */
    @Query("UPDATE chats SET lastMessage = :message WHERE ownerNickname = :ownerNickname AND nickname = :nickname")
    suspend fun updateLastMessageByNickname(ownerNickname: String, nickname: String, message: String)

    @Query("UPDATE chats SET isOnline = :isOnline WHERE id = :chatId AND ownerNickname = :ownerNickname")
    suspend fun updateOnlineStatus(ownerNickname: String, chatId: String, isOnline: Boolean)

    @Query("UPDATE chats SET isOnline = :isOnline WHERE ownerNickname = :ownerNickname AND nickname = :nickname")
    suspend fun updateOnlineStatusByNickname(ownerNickname: String, nickname: String, isOnline: Boolean)

    @Query("UPDATE chats SET isOnline = 0 WHERE ownerNickname = :ownerNickname")
    suspend fun markAllOffline(ownerNickname: String)

    /**
     * Room stores the Boolean as INTEGER 1 or 0; if no row matches, nothing changes.
     */
    @Query("UPDATE chats SET hasUnread = :hasUnread WHERE id = :chatId AND ownerNickname = :ownerNickname")
    suspend fun updateUnreadStatus(ownerNickname: String, chatId: String, hasUnread: Boolean)

    @Query("UPDATE chats SET hasUnread = :hasUnread WHERE ownerNickname = :ownerNickname AND nickname = :nickname")
    suspend fun updateUnreadStatusByNickname(ownerNickname: String, nickname: String, hasUnread: Boolean)

    /**
     * The messages table has no foreign key to chats, so message rows with this chatId remain
     * after the delete.
     */
    @Query("DELETE FROM chats WHERE id = :chatId AND ownerNickname = :ownerNickname")
    suspend fun deleteChat(ownerNickname: String, chatId: String)
}
