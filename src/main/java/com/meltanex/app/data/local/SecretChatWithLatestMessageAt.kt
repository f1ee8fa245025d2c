/*
 * Query result pairing a secret chat row with its newest message's send time.
 */
package com.meltanex.app.data.local

import androidx.room.Embedded

data class SecretChatWithLatestMessageAt(
    @Embedded
    val chat: SecretChatEntity,
    val latestMessageSentAt: Long,
)
