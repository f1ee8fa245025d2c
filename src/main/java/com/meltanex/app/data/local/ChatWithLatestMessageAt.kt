/*
 * Pairs a chat row with its latest message send time, which comes from a query column.
 */
package com.meltanex.app.data.local

import androidx.room.ColumnInfo
import androidx.room.Embedded

data class ChatWithLatestMessageAt(
    @Embedded val chat: ChatEntity,
    @ColumnInfo(name = "latestMessageSentAt") val latestMessageSentAt: Long
)
