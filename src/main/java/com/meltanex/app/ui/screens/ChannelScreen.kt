/*
 * Compose UI for one channel: ChannelScreen shows the post feed with paging of older posts and a
 * subscribe/mute button, and ChannelProfileScreen shows the channel's details with subscribe, mute
 * and report actions. Both screens hold no data of their own. Profile, posts and their load states
 * arrive as parameters, with the states as plain strings such as "loading", "saving" or "sending".
 * Every user action goes out through a callback. Each screen calls onScreenOpen once per handle
 * and clears the action message 2.5 s after it appears, so the caller must reset actionMessage to
 * null when onClearActionMessage fires.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltanex.app.data.model.ChannelPost
import com.meltanex.app.data.model.ChannelProfile
import com.meltanex.app.ui.theme.GooseAccent
import com.meltanex.app.ui.theme.GooseBackground
import com.meltanex.app.ui.theme.GooseCardBackground
import com.meltanex.app.ui.theme.GooseSecondaryText
import com.meltanex.app.ui.theme.GooseWhite
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Feed screen for one channel. Posts are listed with the oldest first, because older pages are
 * prepended at index 0 and requested once the user scrolls to the top. Header, list, message line
 * and bottom bar are stacked in a column.
 */
@Composable
fun ChannelScreen(
    handle: String,
    profile: ChannelProfile?,
    posts: List<ChannelPost>,
    profileState: String,
    postsState: String,
    olderPostsState: String,
    hasMorePosts: Boolean,
    actionMessage: String?,
    actionMessageIsError: Boolean,
    onBackClick: () -> Unit = {},
    onProfileClick: () -> Unit = {},
    onSubscribeClick: () -> Unit = {},
    onToggleMuteClick: (Boolean) -> Unit = {},
    onLoadOlderPosts: () -> Unit = {},
    onClearActionMessage: () -> Unit = {},
    onScreenOpen: () -> Unit = {}
) {
    // One list state is shared by the paging effect below, which reads and scrolls it, and by the
    // LazyColumn, which it drives.
    val listState = rememberLazyListState()

    // Keyed on handle, so the load request runs on first composition and again only when the
    // handle changes, not on every recomposition.
    LaunchedEffect(handle) {
        onScreenOpen()
    }

    // A new non-null message cancels any pending wait and starts a fresh 2500 ms timer. A null
    // message does nothing, so clearing it ends the cycle.
    LaunchedEffect(actionMessage) {
        if (actionMessage != null) {
            delay(2500)
            onClearActionMessage()
        }
    }

    // The first post when the check below last ran, so a prepended page can keep it in view
    val previousFirstPostId = remember { mutableStateOf<String?>(null) }

    // Requests older posts once the list is scrolled to its top
    LaunchedEffect(
        posts.firstOrNull()?.postId,
        listState.firstVisibleItemIndex
    ) {
        // Gives -1 when no id was stored yet or that post is gone, and 0 when the first post is
        // unchanged. Only a positive value means a page was prepended. For example, if post A was
        // first and 20 older posts arrive, A is now at index 20.
        val previousFirstIndex = posts.indexOfFirst { it.postId == previousFirstPostId.value }
        previousFirstPostId.value = posts.firstOrNull()?.postId
        // The unkeyed row above the posts stays at index 0 when a page is prepended under it, so
        // the list moves back to the post that was first; else each page would ask for the next.
        if (previousFirstIndex > 0 && listState.firstVisibleItemIndex == 0) {
            // When more pages remain, the "show earlier" button sits at index 0 ahead of the
            // posts, so the index shifts by one: A at 20 becomes item 21.
            listState.scrollToItem(previousFirstIndex + if (hasMorePosts) 1 else 0)
            return@LaunchedEffect
        }
        // Skipping while a load is in flight keeps a page from being requested twice. The
        // non-empty check keeps the empty and loading states from starting paging.
        if (
            hasMorePosts &&
            olderPostsState != "loading" &&
            posts.isNotEmpty() &&
            listState.firstVisibleItemIndex == 0
        ) {
            onLoadOlderPosts()
        }
    }

    // The list takes weight 1f, so the header, message and bottom bar keep their natural heights
    // and the feed fills the rest.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GooseBackground)
    ) {
        // Until the profile loads, the handle passed in serves as the title.
        GooseHeaderBar(
            title = profile?.handle ?: handle,
            onTitleClick = onProfileClick,
            leftContent = {
                IconButton(onClick = onBackClick) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Назад",
                        tint = GooseWhite
                    )
                }
            },
            rightContent = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.Campaign,
                        contentDescription = "Канал",
                        modifier = Modifier.size(20.dp),
                        tint = GooseAccent
                    )
                    // A null profile counts as not verified, so the badge appears only once a
                    // loaded profile says so.
                    if (profile?.isVerified == true) {
                        Icon(
                            imageVector = Icons.Default.Verified,
                            contentDescription = "Verified",
                            modifier = Modifier
                                .padding(start = 6.dp)
                                .size(18.dp),
                            tint = GooseAccent
                        )
                    }
                }
            }
        )

        // Bottom arrangement keeps a short feed pinned just above the bottom bar instead of
        // hanging from the header.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Bottom
        ) {
            when {
                // The older-page loading row is always the topmost item while that load runs.
                olderPostsState == "loading" -> {
                    item {
                        ChannelStateRow("Загрузка...")
                    }
                }
            }

            when {
                // The first matching branch wins, so a loading, empty or error state for the feed
                // hides the "show earlier" button.
                postsState == "loading" -> {
                    item {
                        ChannelStateRow("Загрузка...")
                    }
                }
                postsState == "empty" -> {
                    item {
                        ChannelStateRow("Публикаций пока нет")
                    }
                }
                postsState == "error" || postsState == "connection_error" -> {
                    item {
                        ChannelStateRow("Не удалось загрузить публикации")
                    }
                }
                // The button is hidden while the older page loads, so it and the loading row above
                // never show together.
                hasMorePosts && olderPostsState != "loading" -> {
                    item {
                        TextButton(
                            onClick = onLoadOlderPosts,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Показать ранние публикации", color = GooseAccent)
                        }
                    }
                }
            }

            // Keys must be unique postIds, because LazyColumn throws on a duplicate key. Stable
            // keys also keep the visible posts in place when older ones are prepended at index 0
            // while a post is the first one in view.
            items(posts.size, key = { posts[it].postId }) { index ->
                ChannelPostBubble(post = posts[index])
            }
        }

        // A blank message is not drawn, though the clear timer above still runs for it.
        if (!actionMessage.isNullOrBlank()) {
            Text(
                text = actionMessage,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
                color = if (actionMessageIsError) Color(0xFFFF8A80) else GooseAccent,
                fontSize = 13.sp
            )
        }

        // The bar is busy only while profileState is "saving"; other states leave it enabled if a
        // profile exists.
        ChannelBottomBar(
            profile = profile,
            isBusy = profileState == "saving",
            onSubscribeClick = onSubscribeClick,
            onToggleMuteClick = onToggleMuteClick
        )
    }
}

/**
 * Centered grey status line used for the loading, empty and error rows of the feed.
 */
@Composable
internal fun ChannelStateRow(text: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = GooseSecondaryText, fontSize = 14.sp)
    }
}

/**
 * One post as a rounded card capped at 320 dp wide, with its time aligned to the card's end under
 * the text.
 */
@Composable
internal fun ChannelPostBubble(post: ChannelPost) {
    Column(
        modifier = Modifier
            .widthIn(max = 320.dp)
            .background(GooseCardBackground, RoundedCornerShape(12.dp))
            .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 6.dp)
    ) {
        Text(
            text = post.text,
            color = GooseWhite,
            fontSize = 17.sp,
            lineHeight = 22.sp
        )
        Text(
            text = formatChannelPostTime(post.createdAt),
            color = GooseSecondaryText,
            fontSize = 12.sp,
            modifier = Modifier.align(Alignment.End)
        )
    }
}

/**
 * One button with two roles: it subscribes when not subscribed, and toggles notifications when
 * subscribed. Unsubscribing is offered only on the profile screen.
 */
@Composable
private fun ChannelBottomBar(
    profile: ChannelProfile?,
    isBusy: Boolean,
    onSubscribeClick: () -> Unit,
    onToggleMuteClick: (Boolean) -> Unit
) {
    // A missing profile counts as neither subscribed nor muted. The button is disabled in that
    // case anyway.
    val isSubscribed = profile?.isSubscribed == true
    val isMuted = profile?.isMuted == true

    // Disabled while saving and until the profile loads, so no action can fire without a known
    // subscription state.
    Button(
        onClick = {
            if (isSubscribed) {
                // Passes the desired new state: a muted channel sends false to turn notifications
                // back on.
                onToggleMuteClick(!isMuted)
            } else {
                onSubscribeClick()
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .height(54.dp),
        enabled = !isBusy && profile != null,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (isSubscribed) Color(0xFF2A2A2D) else GooseAccent,
            contentColor = GooseWhite
        )
    ) {
        // While busy, a spinner replaces the label and icon.
        when {
            isBusy -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = GooseWhite,
                    strokeWidth = 2.dp
                )
            }
            isSubscribed -> {
                Icon(
                    imageVector = if (isMuted) Icons.Default.NotificationsOff else Icons.Default.Notifications,
                    contentDescription = null,
                    modifier = Modifier.padding(end = 8.dp)
                )
                Text(
                    if (isMuted) {
                        "Уведомления выключены"
                    } else {
                        "Уведомления включены"
                    }
                )
            }
            else -> {
                Text("Подписаться")
            }
        }
    }
}

/**
 * Profile page for a channel. It shows the title, kind and description, plus action rows for
 * subscribing, muting and reporting. The report flow lives in a dialog kept open by local state.
 */
@Composable
fun ChannelProfileScreen(
    handle: String,
    profile: ChannelProfile?,
    profileState: String,
    reportState: String,
    actionMessage: String?,
    actionMessageIsError: Boolean,
    onBackClick: () -> Unit = {},
    onSubscribeClick: () -> Unit = {},
    onUnsubscribeClick: () -> Unit = {},
    onToggleMuteClick: (Boolean) -> Unit = {},
    onSubmitReport: (String, String) -> Unit = { _, _ -> },
    onClearActionMessage: () -> Unit = {},
    onScreenOpen: () -> Unit = {}
) {
    LaunchedEffect(handle) {
        onScreenOpen()
    }

    LaunchedEffect(actionMessage) {
        if (actionMessage != null) {
            delay(2500)
            onClearActionMessage()
        }
    }

    // Held with remember only, so the dialog's open state lasts across recompositions but is not
    // saved beyond this composition.
    var showReport by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GooseBackground)
    ) {
        GooseHeaderBar(
            title = "Профиль канала",
            leftContent = {
                IconButton(onClick = onBackClick) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Назад",
                        tint = GooseWhite
                    )
                }
            }
        )

        // The full-screen spinner shows only when nothing is loaded yet. A cached profile stays
        // visible during a reload. A null profile in any other state falls through to the content,
        // with the handle, placeholder texts and disabled actions.
        if (profile == null && profileState == "loading") {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = GooseAccent)
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 22.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = profile?.handle ?: handle,
                        color = GooseWhite,
                        fontSize = 32.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    if (profile?.isVerified == true) {
                        Icon(
                            imageVector = Icons.Default.Verified,
                            contentDescription = "Verified",
                            modifier = Modifier
                                .padding(start = 8.dp)
                                .size(24.dp),
                            tint = GooseAccent
                        )
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                // Any profile not marked official, including a null one, is labelled as a public
                // channel.
                Text(
                    text = if (profile?.isOfficial == true) {
                        "Официальный канал"
                    } else {
                        "Публичный канал"
                    },
                    color = GooseAccent,
                    fontSize = 16.sp
                )

                Spacer(modifier = Modifier.height(18.dp))

                Text("Описание", color = GooseSecondaryText, fontSize = 18.sp)
                Spacer(modifier = Modifier.height(8.dp))
                // Both a null and a blank description show the placeholder text.
                Text(
                    text = profile?.description?.takeIf { it.isNotBlank() } ?: "Нет описания",
                    color = GooseWhite,
                    fontSize = 16.sp
                )

                if (!actionMessage.isNullOrBlank()) {
                    Text(
                        text = actionMessage,
                        modifier = Modifier.padding(top = 14.dp),
                        color = if (actionMessageIsError) Color(0xFFFF8A80) else GooseAccent,
                        fontSize = 13.sp
                    )
                }

                Spacer(modifier = Modifier.height(22.dp))

                // The label names the action the row will take, which is the opposite of the
                // current subscription state.
                val subscribeTitle = if (profile?.isSubscribed == true) {
                    "Отписаться"
                } else {
                    "Подписаться"
                }

                // Enabled only with a loaded profile and no save in flight. The click reads
                // isSubscribed again to choose unsubscribe or subscribe.
                ChannelProfileActionRow(
                    text = subscribeTitle,
                    enabled = profile != null && profileState != "saving",
                    textColor = GooseAccent,
                    onClick = {
                        if (profile?.isSubscribed == true) {
                            onUnsubscribeClick()
                        } else {
                            onSubscribeClick()
                        }
                    }
                )

                // The smart cast makes profile non-null inside this block, so isMuted is read
                // directly.
                if (profile?.isSubscribed == true) {
                    Spacer(modifier = Modifier.height(10.dp))

                    // As with subscribing, the title offers the opposite of the current mute
                    // state.
                    val muteTitle = if (profile.isMuted) {
                        "Включить уведомления"
                    } else {
                        "Выключить уведомления"
                    }

                    ChannelProfileActionRow(
                        text = muteTitle,
                        enabled = profileState != "saving",
                        textColor = GooseWhite,
                        onClick = {
                            onToggleMuteClick(!profile.isMuted)
                        }
                    )
                }

                Spacer(modifier = Modifier.height(10.dp))

                // Reporting needs a loaded profile and is blocked while an earlier report is still
                // sending.
                ChannelProfileActionRow(
                    text = "Пожаловаться",
                    enabled = profile != null && reportState != "sending",
                    textColor = Color(0xFFFF8A80),
                    onClick = {
                        showReport = true
                    }
                )
            }
        }
    }

    // Drawn outside the column, so the dialog overlays the whole screen including the loading
    // spinner state.
    if (showReport) {
        // On submit, the dialog closes right after handing over the reason code ("spam", "scam" or
        // "other") and the comment text.
        ChannelReportDialog(
            target = profile?.handle ?: handle,
            isSending = reportState == "sending",
            onDismiss = {
                showReport = false
            },
            onSubmit = { reason, text ->
                onSubmitReport(reason, text)
                showReport = false
            }
        )
    }
}

/**
 * Full-width tappable row. When disabled, it switches to a different background and grey text, and
 * clicks are turned off.
 */
@Composable
private fun ChannelProfileActionRow(
    text: String,
    enabled: Boolean,
    textColor: Color,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = if (enabled) {
                    Color(0xFF1A1A1C)
                } else {
                    Color(0xFF202022)
                },
                shape = RoundedCornerShape(14.dp)
            )
            .clickable(
                enabled = enabled,
                onClick = onClick
            )
            .padding(16.dp)
    ) {
        Text(
            text = text,
            color = if (enabled) {
                textColor
            } else {
                GooseSecondaryText
            },
            fontSize = 16.sp
        )
    }
}

/**
 * Reason and comment live only inside the dialog and start over each time it opens. The comment is
 * sent whatever reason is picked. For example, a comment typed under "other" is still sent as
 * onSubmit("spam", comment) if the user switches back to spam.
 */
@Composable
private fun ChannelReportDialog(
    target: String,
    isSending: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String, String) -> Unit
) {
    // Defaults to "spam", so Submit is enabled as soon as the dialog opens.
    var reason by remember { mutableStateOf("spam") }
    var text by remember { mutableStateOf("") }

    // "other" needs a non-blank comment
    val canSubmit = !isSending &&
            (reason != "other" || text.trim().isNotEmpty()) &&
            text.length <= 1000

    // Back presses and outside taps call onDismiss even while sending. Only the Cancel button is
    // disabled during sending.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onSubmit(reason, text)
                },
                enabled = canSubmit
            ) {
                Text(
                    if (isSending) {
                        "Отправка..."
                    } else {
                        "Отправить"
                    }
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isSending
            ) {
                Text("Отмена")
            }
        },
        title = {
            Text("Жалоба на $target")
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // All reason rows lock while sending, so the reason cannot change under a request
                // in flight.
                ChannelReportReason("Спам", reason == "spam", !isSending) {
                    reason = "spam"
                }

                ChannelReportReason("Мошенничество", reason == "scam", !isSending) {
                    reason = "scam"
                }

                ChannelReportReason("Другое", reason == "other", !isSending) {
                    reason = "other"
                }

                if (reason == "other") {
                    // take(1000) cuts longer input, pasted text included, to 1000 characters.
                    // maxLines limits the visible height to 5 lines, not the length.
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it.take(1000) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isSending,
                        readOnly = false,
                        label = { Text("Комментарий") },
                        maxLines = 5
                    )
                }
            }
        },
        containerColor = GooseCardBackground
    )
}

/**
 * Radio row in which tapping either the row or the radio button runs the same onClick.
 */
@Composable
private fun ChannelReportReason(
    title: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(
            selected = selected,
            onClick = onClick,
            enabled = enabled
        )
        Text(
            text = title,
            color = if (enabled) GooseWhite else GooseSecondaryText,
            fontSize = 16.sp,
            modifier = Modifier.padding(start = 6.dp)
        )
    }
}

/**
 * Treats the timestamp as milliseconds since the epoch and formats it in the default locale and
 * time zone without a year, for example "05.03 14:07". A new formatter is built on each call.
 */
private fun formatChannelPostTime(timestamp: Long): String {
    val formatter = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())
    return formatter.format(Date(timestamp))
}
