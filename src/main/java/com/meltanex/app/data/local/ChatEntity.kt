/*
 * Room row for the chats table; ownerNickname and id together form the primary key, so ids may
 * repeat across owners.
 */
package com.meltanex.app.data.local

import androidx.room.Entity

@Entity(tableName = "chats", primaryKeys = ["ownerNickname", "id"])
data class ChatEntity(
    val id: String,
    val ownerNickname: String,
    val nickname: String,
    val lastMessage: String,
    val isOnline: Boolean,
    val hasUnread: Boolean
)
