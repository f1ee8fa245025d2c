/*
 * Shows the users under one relationship type, with a remove action on each row. The type is
 * either "mute" or, for any other value, the block list. All state is held by the caller: the user
 * list, a string load state, an optional action message and the nickname being removed. The screen
 * reports events back only through callbacks. When opened it asks the caller to load, clears any
 * action message after a delay, and shows a spinner, an empty-state text or the lazy list. Private
 * helpers turn the type and state strings into titles and status texts.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltanex.app.data.model.UserRelationshipListItem
import com.meltanex.app.ui.theme.GooseAccent
import com.meltanex.app.ui.theme.GooseBackground
import com.meltanex.app.ui.theme.GooseCardBackground
import com.meltanex.app.ui.theme.GooseSecondaryText
import com.meltanex.app.ui.theme.GooseWhite
import kotlinx.coroutines.delay

@Composable
fun RelationshipListScreen(
    relationshipType: String,
    users: List<UserRelationshipListItem>,
    state: String,
    actionMessage: String?,
    actionMessageIsError: Boolean,
    removingNickname: String?,
    onBackClick: () -> Unit = {},
    onRemoveClick: (String) -> Unit = {},
    onClearActionMessage: () -> Unit = {},
    onScreenOpen: () -> Unit = {},
) {
    // Keyed on relationshipType, so onScreenOpen runs on first composition and again whenever the
    // type changes, but not on every recomposition.
    LaunchedEffect(relationshipType) {
        onScreenOpen()
    }

    // A new message restarts this effect and cancels the pending delay, so a replacement message
    // gets its own full 2.5 s before onClearActionMessage runs. A null message starts no timer.
    LaunchedEffect(actionMessage) {
        if (actionMessage != null) {
            delay(2500L)
            onClearActionMessage()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GooseBackground)
    ) {
        GooseHeaderBar(
            title = relationshipListTitle(relationshipType),
            leftContent = {
                IconButton(onClick = onBackClick, content = ComposableSingletonsRelationshipListScreenKt.backIcon)
            }
        )

        // Shown above the main content. A null result means no status line is drawn (see
        // relationshipListStateText).
        relationshipListStateText(
            relationshipType = relationshipType,
            state = state,
            hasUsers = users.isNotEmpty()
        )?.let { statusText ->
            Text(
                text = statusText,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 14.dp),
                color = GooseSecondaryText,
                fontSize = 14.sp
            )
        }

        if (actionMessage != null) {
            // Error messages use a separate fixed color and other messages use the accent color.
            Text(
                text = actionMessage,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
                color = if (actionMessageIsError) Color(0xFFFF8A80) else GooseAccent,
                fontSize = 13.sp
            )
        }

        when {
            // The spinner appears only when nothing is on screen yet. A loading state with users
            // already present falls through to the list, which then gets a trailing loading item.
            state == "loading" && users.isEmpty() -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = GooseAccent)
                }
            }

            // The empty text appears only for the success, idle or empty states. For unauthorized,
            // rate_limited, connection_error, error or unknown states the box stays blank, and the
            // status line above carries the message.
            users.isEmpty() -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    (if (state == "success" || state == "idle" || state == "empty") {
                        emptyRelationshipListText(relationshipType)
                    } else {
                        null
                    })?.let { emptyText ->
                        Text(
                            text = emptyText,
                            modifier = Modifier.padding(horizontal = 24.dp),
                            color = GooseSecondaryText,
                            fontSize = 15.sp
                        )
                    }
                }
            }

            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Nicknames key the items, so they must be unique within users, since
                    // LazyColumn rejects duplicate keys. While any removal is pending, every row's
                    // action is disabled, so only one removal runs at a time. The matching row
                    // shows the in-progress label.
                    items(
                        items = users,
                        key = { it.nickname }
                    ) { user ->
                        RelationshipListRow(
                            item = user,
                            isRemoving = removingNickname == user.nickname,
                            isEnabled = removingNickname == null,
                            onRemoveClick = { onRemoveClick(user.nickname) }
                        )
                    }

                    // Trailing row while further entries are still loading
                    if (state == "loading") {
                        item(content = ComposableSingletonsRelationshipListScreenKt.loadingMoreItem)
                    }
                }
            }
        }
    }
}

@Composable
private fun RelationshipListRow(
    item: UserRelationshipListItem,
    isRemoving: Boolean,
    isEnabled: Boolean,
    onRemoveClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(GooseCardBackground, RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.nickname,
                color = GooseWhite,
                fontSize = 16.sp
            )
            // A null, empty or whitespace-only bio falls back to the placeholder text.
            Text(
                text = item.bio?.takeUnless(String::isBlank) ?: "Без описания",
                modifier = Modifier.padding(top = 6.dp),
                color = GooseSecondaryText,
                fontSize = 13.sp
            )
        }

        Box(
            modifier = Modifier
                .clickable(enabled = isEnabled, onClick = onRemoveClick)
                .padding(start = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // Disabled rows other than the one being removed are dimmed. The removing row keeps
            // the accent color even though it is not clickable either.
            Text(
                text = if (isRemoving) "Удаляем..." else "Убрать",
                color = if (!isEnabled && !isRemoving) GooseSecondaryText else GooseAccent,
                fontSize = 14.sp
            )
        }
    }
}

/**
 * Every type other than "mute" is treated as the block list, including unknown values.
 */
private fun relationshipListTitle(relationshipType: String): String =
    when (relationshipType) {
        "mute" -> "Отключенные уведомления"
        else -> "Заблокированные"
    }

private fun emptyRelationshipListText(relationshipType: String): String =
    when (relationshipType) {
        "mute" -> "Список отключенных уведомлений пуст"
        else -> "Список блокировок пуст"
    }

private fun relationshipListStateText(
    relationshipType: String,
    state: String,
    hasUsers: Boolean
): String? {
    // This check must come before the hasUsers return, or loading with users present would yield
    // null. Example: "loading" with users gives the loading-more text, "error" with users gives
    // null, and "error" without users gives the error text built from the lowercased title.
    if (state == "loading" && hasUsers) return "Загружаем остальные записи..."
    if (hasUsers) return null

    return when (state) {
        "unauthorized" -> "Сессия устарела. Повторите вход."
        "rate_limited" -> "Слишком много запросов. Подождите немного."
        "connection_error" -> "Нет соединения с сервером"
        "error" -> "Не удалось загрузить ${relationshipListTitle(relationshipType).lowercase()}."
        else -> null
    }
}
