/*
 * Merges normal and secret chats into one list of ChatListItem values, sorts it by
 * lastMessageSentAt with the newest first, and shows it under the root header, or shows an
 * empty-state prompt when there is nothing to list. The selectedChatForActions holder is shared
 * between the row content and the action dialog. Whenever it holds a chat, the dialog is shown,
 * and each dialog button resets it to null. ChatRow and SecretChatListRow both delegate to the
 * private ChatListRow. That function owns the common layout of avatar circle, title with marks,
 * one-line preview and unread dot.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltanex.app.data.model.Chat
import com.meltanex.app.data.model.SecretChat
import com.meltanex.app.ui.theme.GooseAccent
import com.meltanex.app.ui.theme.GooseBackground
import com.meltanex.app.ui.theme.GooseCardBackground
import com.meltanex.app.ui.theme.GooseMutedText
import com.meltanex.app.ui.theme.GooseSecondaryText
import com.meltanex.app.ui.theme.GooseWhite

/**
 * The "chats" tab: normal chats, channels and secret chats in one list, newest first. A long press
 * on a chat offers to delete it or clear its messages.
 */
@Composable
fun ChatsScreen(
    nickname: String,
    isVerified: Boolean,
    connectionState: String,
    chats: List<Chat>,
    secretChats: List<SecretChat>,
    verifiedChannelHandles: Set<String>,
    verifiedUserNicknames: Set<String>,
    onChatClick: (Chat) -> Unit,
    onSecretChatClick: (SecretChat) -> Unit,
    onDeleteChat: (Chat) -> Unit,
    onClearChat: (Chat) -> Unit,
    onSearchClick: () -> Unit,
    onNicknameClick: () -> Unit,
    onAddUserClick: () -> Unit,
) {
    // Null means no dialog is shown. remember keeps the chosen chat across recompositions, and
    // this same holder is handed to every row's content.
    val selectedChatForActions = remember { mutableStateOf<Chat?>(null) }
    // The list is rebuilt and sorted on every recomposition. The sort is stable: for chat A at
    // 100, secret chat B at 200 and chat C at 200, the order is B, C, A when B and C compare
    // equal. On a tie, normal chats keep their place ahead of secret ones because they are
    // concatenated first.
    val items = (chats.map { ChatListItem.Normal(it) } + secretChats.map { ChatListItem.Secret(it) })
        .sortedByDescending { it.lastMessageSentAt }

    Column(modifier = Modifier.fillMaxSize().background(GooseBackground)) {
        // The loader shows for any state other than exactly "connected", so "connecting" or an
        // empty string both show it.
        RootHeaderBar(
            nickname = nickname,
            isVerified = isVerified,
            showConnectionLoader = connectionState != "connected",
            onNicknameClick = onNicknameClick,
            onSearchClick = onSearchClick,
        )
        // The list is empty only when both chats and secretChats are empty.
        if (items.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(bottom = GooseRootBottomPadding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Здесь пока нет чатов", color = GooseSecondaryText, fontSize = 15.sp)
                Spacer(Modifier.padding(8.dp))
                // The button label is a capture-free lambda held in a singleton object, so the
                // same instance is passed on every recomposition.
                Button(
                    onClick = onAddUserClick,
                    colors = ButtonDefaults.buttonColors(containerColor = GooseAccent, contentColor = GooseWhite),
                    content = ComposableSingletonsChatsScreenKt.addUserButtonText,
                )
            }
        } else {
            // The bottom content padding uses the same GooseRootBottomPadding as the empty state,
            // so the last row is not hidden behind whatever sits at the bottom of the root screen.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = 6.dp, bottom = GooseRootBottomPadding),
            ) {
                // Keys carry a type prefix, so a normal chat with id 5 and a secret chat with id 5
                // become "chat_5" and "secret_5". Lazy lists reject duplicate keys, and stable
                // keys keep each row's state attached to its chat when the sort order changes.
                items(
                    count = items.size,
                    key = { index ->
                        when (val item = items[index]) {
                            is ChatListItem.Normal -> "chat_${item.chat.id}"
                            is ChatListItem.Secret -> "secret_${item.chat.secretChatId}"
                        }
                    },
                ) { index ->
                    ChatsScreenItemContent(
                        index = index,
                        items = items,
                        verifiedChannelHandles = verifiedChannelHandles,
                        verifiedUserNicknames = verifiedUserNicknames,
                        onChatClick = onChatClick,
                        onSecretChatClick = onSecretChatClick,
                        selectedChatForActions = selectedChatForActions,
                    )
                }
            }
        }
    }

    // The dialog sits outside the Column, so it overlays the whole screen. In each button the
    // selection is cleared before the callback runs, so the dialog closes in the same
    // recomposition whatever the callback does.
    selectedChatForActions.value?.let { chat ->
        AlertDialog(
            onDismissRequest = { selectedChatForActions.value = null },
            containerColor = GooseCardBackground,
            title = { Text(chat.nickname, color = GooseWhite) },
            confirmButton = {
                TextButton(
                    onClick = {
                        selectedChatForActions.value = null
                        onDeleteChat(chat)
                    },
                    content = ComposableSingletonsChatsScreenKt.deleteChatButtonText,
                )
            },
            dismissButton = {
                Row {
                    // The dismiss slot holds two buttons in a Row: one clears the chat's messages
                    // and the other only closes the dialog.
                    TextButton(
                        onClick = {
                            selectedChatForActions.value = null
                            onClearChat(chat)
                        },
                        content = ComposableSingletonsChatsScreenKt.clearChatButtonText,
                    )
                    TextButton(
                        onClick = { selectedChatForActions.value = null },
                        content = ComposableSingletonsChatsScreenKt.closeChatActionsButtonText
                    )
                }
            },
        )
    }
}

/** A normal chat or a channel: avatar letter, name with its verified mark, preview, online and unread dots. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatRow(
    chat: Chat,
    isChannelVerified: Boolean,
    isUserVerified: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // A blank lastMessage, meaning empty or whitespace only, falls back to "Канал" for channels
    // and "Нет сообщений" otherwise. The verified mark takes the channel flag or the user flag
    // depending on isChannel. The online dot is suppressed for channels even when isOnline is
    // true.
    ChatListRow(
        modifier = Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick),
        title = chat.nickname,
        preview = chat.lastMessage.ifBlank { if (chat.isChannel) "Канал" else "Нет сообщений" },
        isVerified = if (chat.isChannel) isChannelVerified else isUserVerified,
        isOnline = chat.isOnline && !chat.isChannel,
        hasUnread = chat.hasUnread,
        leading = {
            if (chat.isChannel) {
                Icon(Icons.Default.Campaign, contentDescription = "Канал", tint = GooseBackground, modifier = Modifier.size(22.dp))
            } else {
                // The avatar letter skips a leading "@", so "@goose" gives "G". A nickname of ""
                // or just "@" leaves the circle empty.
                Text(chat.nickname.removePrefix("@").take(1).uppercase(), color = GooseBackground, fontSize = 18.sp)
            }
        },
    )
}

/** A secret chat: a lock, the peer and whether the chat is still open. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SecretChatListRow(chat: SecretChat, onClick: () -> Unit) {
    // Only a click is wired here, with no long press, so this row never offers the delete and
    // clear actions. Any status other than exactly "closed" shows the plain "Секретный чат"
    // preview, and the verified and online marks are always off.
    ChatListRow(
        modifier = Modifier.combinedClickable(onClick = onClick),
        title = chat.peerNickname,
        preview = if (chat.status == "closed") "Секретный чат закрыт" else "Секретный чат",
        isVerified = false,
        isOnline = false,
        hasUnread = chat.hasUnread,
        leading = {
            Icon(Icons.Default.Lock, contentDescription = "Секретный чат", tint = GooseBackground, modifier = Modifier.size(22.dp))
        },
    )
}

/**
 * Row layout shared by both list item kinds. The caller's modifier comes first in the chain, so
 * its click handling covers the whole row including the padding added after it.
 */
@Composable
private fun ChatListRow(
    modifier: Modifier,
    title: String,
    preview: String,
    isVerified: Boolean,
    isOnline: Boolean,
    hasUnread: Boolean,
    leading: @Composable () -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed 46.dp accent circle with the caller's leading content centred inside it.
        Box(
            modifier = Modifier.size(46.dp).clip(CircleShape).background(GooseAccent),
            contentAlignment = Alignment.Center,
        ) { leading() }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left over, so long titles and previews
        // are cut with an ellipsis and the unread dot stays at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = GooseWhite, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (isVerified) {
                    Icon(
                        Icons.Default.Verified,
                        contentDescription = "Verified",
                        tint = GooseAccent,
                        modifier = Modifier.padding(start = 4.dp).size(15.dp)
                    )
                }
                // The online dot is a plain coloured Box, so the semantics modifier is what gives
                // it a spoken label.
                if (isOnline) {
                    Box(
                        Modifier
                            .padding(start = 6.dp)
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(OnlineColor)
                            .semantics { contentDescription = "В сети" }
                    )
                }
            }
            Text(preview, color = GooseMutedText, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The unread dot is drawn after the weighted column, so it sits at the far right edge of
        // the row.
        if (hasUnread) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(GooseAccent).semantics { contentDescription = "Непрочитано" })
        }
    }
}

/**
 * A fixed colour for the online dot that is not taken from the theme.
 */
private val OnlineColor = Color(0xFF4CAF50)
