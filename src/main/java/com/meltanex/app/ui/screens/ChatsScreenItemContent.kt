/*
 * Renders one entry of a lazy chat list by its index and picks the row by item kind. Normal chats
 * get two verification flags, a tap handler and a long-press handler, while secret chats get only
 * a tap handler.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.meltanex.app.data.model.Chat
import com.meltanex.app.data.model.SecretChat

@Composable
internal fun LazyItemScope.ChatsScreenItemContent(
    index: Int,
    items: List<ChatListItem>,
    verifiedChannelHandles: Set<String>,
    verifiedUserNicknames: Set<String>,
    onChatClick: (Chat) -> Unit,
    onSecretChatClick: (SecretChat) -> Unit,
    selectedChatForActions: MutableState<Chat?>,
) {
    // An index outside the bounds of items throws here.
    val item = items[index]
    when (item) {
        is ChatListItem.Normal -> {
            val chat = item.chat
            // Both sets are checked against the same nickname, so one chat can be flagged twice.
            val isChannelVerified = verifiedChannelHandles.contains(chat.nickname)
            val isUserVerified = verifiedUserNicknames.contains(chat.nickname)
            ChatRow(
                chat = chat,
                isChannelVerified = isChannelVerified,
                isUserVerified = isUserVerified,
                onClick = { onChatClick(chat) },
                onLongClick = { selectedChatForActions.value = chat }
            )
        }
        is ChatListItem.Secret -> {
            SecretChatListRow(
                chat = item.chat,
                onClick = { onSecretChatClick(item.chat) }
            )
        }
    }
}
