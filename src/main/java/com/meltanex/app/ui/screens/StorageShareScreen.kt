/*
 * Drives a share screen with two parts: a card for creating, copying and deleting a public
 * download link, and a list of recipients taken from chats or from user search results. The
 * composable keeps only two pieces of state, the search query and a local copy confirmation.
 * Everything else comes from the caller, and every action goes back out through callbacks. Each
 * change to the query starts an effect that asks the caller to search or to clear, and the caller
 * then supplies new results and searchState. The link's downloadPath goes through
 * resolvePublicLinkUrl, and that resolved URL is the one shown and copied.
 */
package com.meltanex.app.ui.screens

import android.content.ClipData
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltanex.app.data.model.Chat
import com.meltanex.app.data.model.UserSearchResult
import com.meltanex.app.data.network.PublicFileLink
import com.meltanex.app.ui.theme.GooseAccent
import com.meltanex.app.ui.theme.GooseBackground
import com.meltanex.app.ui.theme.GooseCardBackground
import com.meltanex.app.ui.theme.GooseFieldBackground
import com.meltanex.app.ui.theme.GooseMutedText
import com.meltanex.app.ui.theme.GooseSecondaryText
import com.meltanex.app.ui.theme.GooseWhite
import kotlinx.coroutines.launch
import com.meltanex.app.data.network.WebSocketClient
import java.net.URI
import java.util.Locale

@Composable
fun StorageShareScreen(
    chats: List<Chat>,
    results: List<UserSearchResult>,
    searchState: String,
    publicLink: PublicFileLink?,
    publicLinkState: String,
    publicLinkActionMessage: String?,
    publicLinkActionMessageIsError: Boolean,
    chatActionMessage: String?,
    onBackClick: () -> Unit = {},
    onSearch: (String) -> Unit = {},
    onClearSearch: () -> Unit = {},
    onCreatePublicLink: () -> Unit = {},
    onDeletePublicLink: (String) -> Unit = {},
    onSendToUser: (String) -> Unit = {},
    onScreenOpen: () -> Unit = {},
) {
    // Kept with remember rather than rememberSaveable, so the query survives recomposition but is
    // lost if the screen is recreated.
    var query by remember { mutableStateOf("") }
    // Set only by the copy action. Nothing in this file clears it, so once shown it stays for the
    // life of the composition.
    var uiActionMessage by remember { mutableStateOf<String?>(null) }
    val clipboard = LocalClipboard.current
    val coroutineScope = rememberCoroutineScope()
    // Wraps the suspending setClipEntry in a launch on the composition's scope, which gives click
    // lambdas a plain non-suspending setText. It is keyed on both clipboard and scope, so it is
    // rebuilt if either one changes.
    val clipboardManager = remember(clipboard, coroutineScope) {
        object {
            fun setText(text: AnnotatedString) {
                coroutineScope.launch {
                    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("", text)))
                }
            }
        }
    }
    // Keyed on Unit, so it fires once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) { onScreenOpen() }
    // Restarts whenever query changes, so every keystroke produces one call. The query is passed
    // untrimmed, and whitespace-only input counts as blank. For example, "  " calls onClearSearch
    // and "ab" calls onSearch("ab"). The first composition, with an empty query, also calls
    // onClearSearch once.
    LaunchedEffect(query) {
        if (query.isBlank()) onClearSearch() else onSearch(query)
    }

    // A blank query lists every chat nickname. Any other query lists whatever results the caller
    // currently passes in.
    val displayedChats = when {
        query.isBlank() -> chats.map { it.nickname }
        else -> results.map { it.nickname }
    }
    // This is null when there is no link or when the path cannot be resolved. The Copy and Delete
    // buttons depend on publicLink, not on this URL, so they can still appear while copy does
    // nothing.
    val publicLinkUrl = publicLink?.downloadPath?.let(::resolvePublicLinkUrl)

    Column(modifier = Modifier.fillMaxSize().background(GooseBackground)) {
        GooseHeaderBar(
            title = "Отправить",
            leftContent = {
                IconButton(onClick = onBackClick) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = GooseBackground)
                }
            },
        )

        PublicLinkSection(
            publicLink = publicLink,
            publicLinkState = publicLinkState,
            resolvedPublicLinkUrl = publicLinkUrl,
            onCreatePublicLink = onCreatePublicLink,
            onCopyClick = {
                if (!publicLinkUrl.isNullOrBlank()) {
                    // Runs only when a non-blank resolved URL exists, so the confirmation message
                    // never appears without a real copy.
                    clipboardManager.setText(AnnotatedString(publicLinkUrl))
                    uiActionMessage = "Ссылка скопирована"
                }
            },
            onDeleteClick = { publicLink?.id?.let(onDeletePublicLink) },
        )

        ShareSearchInput(
            value = query,
            onValueChange = { query = it },
        )

        // Up to three messages stack in a fixed order: the local copy confirmation, then the link
        // action message, then the chat action message.
        if (!uiActionMessage.isNullOrBlank()) {
            Text(
                text = uiActionMessage.orEmpty(),
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
                color = GooseAccent,
                fontSize = 13.sp,
            )
        }
        if (!publicLinkActionMessage.isNullOrBlank()) {
            Text(
                text = publicLinkActionMessage,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
                color = if (publicLinkActionMessageIsError) Color(0xFFFF8A80) else GooseAccent,
                fontSize = 13.sp,
            )
        }
        if (!chatActionMessage.isNullOrBlank()) {
            Text(
                text = chatActionMessage,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
                color = Color(0xFFFF8A80),
                fontSize = 13.sp,
            )
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 8.dp, bottom = 16.dp),
        ) {
            // With a blank query the placeholder is "empty_chats". Otherwise searchState is passed
            // through unchanged, and any state that ShareStateRow does not know renders nothing.
            if (displayedChats.isEmpty()) {
                item {
                    ShareStateRow(state = if (query.isBlank()) "empty_chats" else searchState)
                }
            }

            // Nicknames act as LazyColumn keys, and those keys must be distinct, so each list must
            // not repeat a nickname.
            items(displayedChats, key = { it }) { nickname ->
                ShareUserRow(
                    nickname = nickname,
                    onClick = { onSendToUser(nickname) },
                )
            }
        }
    }
}

/**
 * Picks the subtitle by priority: an existing link wins over the "loading" state. The URL line
 * appears only when resolution succeeded. With no link it shows one Create button; otherwise it
 * shows Copy and Delete.
 */
@Composable
private fun PublicLinkSection(
    publicLink: PublicFileLink?,
    publicLinkState: String,
    resolvedPublicLinkUrl: String?,
    onCreatePublicLink: () -> Unit,
    onCopyClick: () -> Unit,
    onDeleteClick: () -> Unit,
) {
    // The padding before the background becomes the outer margin, and the padding after it becomes
    // the card's inner spacing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp)
            .background(GooseCardBackground, RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        Text("Публичная ссылка", color = GooseWhite, fontSize = 18.sp)
        Text(
            text = when {
                publicLink != null -> "Ссылка готова для внешнего скачивания"
                publicLinkState == "loading" -> "Обновляем ссылку..."
                else -> "Создайте ссылку для скачивания без входа в чат"
            },
            modifier = Modifier.padding(top = 6.dp),
            color = GooseSecondaryText,
            fontSize = 14.sp,
        )
        if (!resolvedPublicLinkUrl.isNullOrBlank()) {
            Text(
                text = resolvedPublicLinkUrl,
                modifier = Modifier.padding(top = 12.dp),
                color = GooseMutedText,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Without a link the single button fills the row. With a link the two buttons share
            // the width equally through weight(1f).
            if (publicLink == null) {
                ShareActionButton(
                    label = "Создать ссылку",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onCreatePublicLink,
                )
            } else {
                ShareActionButton(
                    label = "Скопировать",
                    modifier = Modifier.weight(1f),
                    onClick = onCopyClick,
                )
                ShareActionButton(
                    label = "Удалить ссылку",
                    modifier = Modifier.weight(1f),
                    accentColor = Color(0xFFCC6E6E),
                    onClick = onDeleteClick,
                )
            }
        }
    }
}

/**
 * Width comes from the caller's modifier and height is fixed at 42dp. Because clickable follows
 * background, the whole colored box responds to taps.
 */
@Composable
private fun ShareActionButton(
    label: String,
    modifier: Modifier = Modifier,
    accentColor: Color = GooseAccent,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .height(42.dp)
            .background(accentColor, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = GooseBackground, fontSize = 15.sp)
    }
}

/**
 * Single-line field whose decoration box draws the field background itself.
 */
@Composable
private fun ShareSearchInput(
    value: String,
    onValueChange: (String) -> Unit,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 4.dp)
            .height(36.dp),
        textStyle = TextStyle(color = GooseBackground, fontSize = 16.sp),
        cursorBrush = SolidColor(GooseBackground),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
        singleLine = true,
    ) { innerTextField ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(GooseFieldBackground, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Checks isEmpty, not isBlank, so typing a space hides the placeholder even though the
            // search is cleared.
            if (value.isEmpty()) {
                Text("@поиск друга гуся", color = GooseMutedText, fontSize = 16.sp)
            }
            // Drawn after the placeholder so the caret and text sit on top of it in the same box.
            innerTextField()
        }
    }
}

/**
 * The whole row is tappable. The weighted box pushes the send label to the right edge whatever the
 * nickname's length.
 */
@Composable
internal fun ShareUserRow(
    nickname: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(nickname, color = GooseWhite, fontSize = 16.sp)
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
            Text("Отправить", color = GooseAccent, fontSize = 16.sp)
        }
    }
}

@Composable
private fun ShareStateRow(state: String) {
    // Maps known state keys to messages. Any other key, including an idle state, yields an empty
    // string.
    val text = when (state) {
        "loading" -> "Ищем пользователей..."
        "empty" -> "Ничего не найдено"
        "empty_chats" -> "Чатов пока нет"
        "connection_error" -> "Нет соединения с сервером"
        "rate_limited" -> "Слишком много поисковых запросов. Подождите."
        else -> ""
    }
    // An unknown state leaves the list empty instead of showing a blank padded row.
    if (text.isEmpty()) return
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = GooseSecondaryText, fontSize = 15.sp)
    }
}

// Relative paths are resolved against the server host, with ws/wss mapped to http/https.
internal fun resolvePublicLinkUrl(downloadPath: String): String? {
    // Surrounding whitespace is dropped first, and a blank path gives null.
    val trimmed = downloadPath.trim()
    if (trimmed.isEmpty()) return null
    if (trimmed.startsWith("https://") || trimmed.startsWith("http://")) return trimmed

    // The base is the chat server's address, so a path that is not absolute resolves against its
    // host, with its scheme mapped from ws/wss to http/https.
    val uri = runCatching { URI(WebSocketClient.SOCKET_URL) }.getOrNull() ?: return null
    // Returns null when the socket URL has no parseable host, so no half-built link is ever
    // returned.
    val host = uri.host ?: return null
    // The scheme is lowercased before matching. Any scheme other than ws, wss, http or https makes
    // the whole result null.
    val scheme = when (uri.scheme?.lowercase(Locale.getDefault())) {
        "ws" -> "http"
        "wss" -> "https"
        "http", "https" -> uri.scheme.lowercase(Locale.getDefault())
        else -> return null
    }
    // Ensures a leading slash, so "files/a" becomes "/files/a".
    val path = if (trimmed.startsWith("/")) trimmed else "/$trimmed"
    return runCatching {
        URI(
            scheme,
            uri.userInfo,
            host,
            uri.port,
            path,
            null,
            null,
        ).toString()
    }.getOrNull()
}
