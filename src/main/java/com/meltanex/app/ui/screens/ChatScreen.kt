package com.meltanex.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.meltanex.app.data.model.Message
import com.meltanex.app.data.model.MessageType
import com.meltanex.app.data.model.SecretMessage
import com.meltanex.app.data.network.SecretChatRequestInfo
import com.meltanex.app.ui.components.TelegramTransferLoader
import com.meltanex.app.ui.theme.GooseAccent
import com.meltanex.app.ui.theme.GooseBackground
import com.meltanex.app.ui.theme.GooseCardBackground
import com.meltanex.app.ui.theme.GooseFieldBackground
import com.meltanex.app.ui.theme.GooseMutedText
import com.meltanex.app.ui.theme.GooseSecondaryText
import com.meltanex.app.ui.theme.GooseWhite
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** Error text on dark backgrounds, as the auth and storage screens show it. */
internal val ErrorColor = Color(0xFFFF8A80)

/**
 * A chat: the messages of a normal chat with its secret-chat request bubbles, or, with
 * [secretMessages], the decrypted messages of a secret chat. The list follows the newest message
 * while the user is at the bottom; otherwise new messages are counted on a jump button.
 */
@Composable
internal fun ChatScreen(
    title: String,
    isVerified: Boolean,
    subtitle: String?,
    messages: List<Message>,
    secretRequests: List<SecretRequestBubbleModel>,
    secretMessages: List<SecretMessage>?,
    messageDraft: String,
    onMessageDraftChanged: (String) -> Unit,
    inputDisabledPlaceholder: String?,
    downloadingMessageIds: Set<String>,
    uploadingImageProgress: Map<String, Float>,
    actionMessage: String?,
    onClearActionMessage: () -> Unit,
    highlightedMessageId: String?,
    canLoadOlder: Boolean,
    onLoadOlderMessages: () -> Unit,
    onBackClick: () -> Unit,
    onTitleClick: () -> Unit,
    onSendMessage: (String) -> Unit,
    onSendImage: (Uri) -> Unit,
    onSendFile: (Uri) -> Unit,
    onFileClick: (Message) -> Unit,
    onCancelImageUpload: (String) -> Unit,
    onCancelFileDownload: (String) -> Unit,
    onAcceptSecretChatRequest: (SecretChatRequestInfo) -> Unit,
    onDeclineSecretChatRequest: (SecretChatRequestInfo) -> Unit,
    onOpenSecretChatRequest: (SecretChatRequestInfo) -> Unit,
    onScreenOpen: () -> Unit,
) {
    val isSecret = secretMessages != null
    val timeline: List<ChatTimelineItem> = remember(messages, secretRequests) {
        (messages.map { ChatTimelineItem.MessageItem(it) } + secretRequests.map { ChatTimelineItem.SecretRequestItem(it) })
            .sortedBy { it.timestamp }
    }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val bottomTolerancePx = with(LocalDensity.current) { 48.dp.roundToPx() }
    val isUserDragging = remember { mutableStateOf(false) }
    val followLatest = remember { mutableStateOf(true) }
    val unreadMessageCount = remember { mutableIntStateOf(0) }
    val firstUnreadTimelineItemId = remember { mutableStateOf<String?>(null) }
    val highlightAlpha = remember { Animatable(0f) }
    val highlightedMessageIdState = remember { mutableStateOf<String?>(null) }
    val fullscreenImageState = remember { mutableStateOf<FullscreenImageState?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val itemCount = if (isSecret) secretMessages.orEmpty().size else timeline.size
    val lastItemIndex = rememberUpdatedState(itemCount - 1)
    val currentFollowLatest = rememberUpdatedState(followLatest.value)
    val currentIsUserDragging = rememberUpdatedState(isUserDragging.value)

    LaunchedEffect(Unit) { notifyScreenOpen(onScreenOpen) }
    DisposableEffect(Unit) { DraftClearOnDispose(onMessageDraftChanged) }
    LaunchedEffect(listState) {
        listState.interactionSource.interactions.collect(
            ChatScreenInteractionCollector(
                Ref.ObjectRef<DragInteraction.Start?>(),
                listState,
                bottomTolerancePx,
                isUserDragging,
                followLatest,
                unreadMessageCount,
                firstUnreadTimelineItemId
            )
        )
    }
    LaunchedEffect(listState) {
        snapshotFlow { isAtChatBottom(listState, bottomTolerancePx) }
            .collect(ChatScreenDraggingCollector(currentIsUserDragging, followLatest))
    }
    LaunchedEffect(listState) {
        snapshotFlow {
            val info = listState.layoutInfo
            val lastItem = info.visibleItemsInfo.lastOrNull()?.takeIf { it.index == info.totalItemsCount - 1 }
            ChatBottomLayoutSignature(info.viewportSize.height, info.totalItemsCount, lastItem?.size, info.afterContentPadding)
        }.collect(ChatScreenScrollAnchorCollector(Ref.ObjectRef(), listState, currentFollowLatest, lastItemIndex))
    }

    // A new item at the end: the first content jumps there, an own message or one that arrives
    // while following scrolls there, anything else is counted on the jump button.
    val lastAppended = remember { Ref.ObjectRef<ChatAppendedTimelineItem?>() }
    val tail = if (isSecret) secretMessages.orEmpty().lastOrNull()?.let { ChatAppendedTimelineItem(it.id, it.isMine) }
        else (timeline.lastOrNull() as? ChatTimelineItem.MessageItem)?.let { ChatAppendedTimelineItem(it.id, it.message.isMine) }
    LaunchedEffect(tail) {
        val previous = lastAppended.element
        lastAppended.element = tail
        if (tail == null || tail == previous || highlightedMessageId != null) return@LaunchedEffect
        val event = when {
            previous == null -> ChatScrollEvent.InitialContent
            tail.isMine -> ChatScrollEvent.OwnMessage
            else -> ChatScrollEvent.IncomingMessage
        }
        when (chatScrollAction(event, followLatest.value)) {
            ChatScrollAction.ScrollImmediately -> listState.scrollToItem(itemCount - 1)
            ChatScrollAction.ScrollAnimated -> listState.animateScrollToItem(itemCount - 1)
            ChatScrollAction.ShowUnreadIndicator -> {
                unreadMessageCount.intValue += 1
                if (firstUnreadTimelineItemId.value == null) firstUnreadTimelineItemId.value = tail.id
            }
        }
    }
    // The top of the list asks for the next older page of the history.
    LaunchedEffect(listState, canLoadOlder) {
        snapshotFlow { listState.layoutInfo.totalItemsCount > 0 && listState.firstVisibleItemIndex == 0 }
            .collect { atTop -> if (atTop && canLoadOlder) onLoadOlderMessages() }
    }
    // A message opened from the search: scrolled to and flashed once.
    LaunchedEffect(highlightedMessageId, timeline.size) {
        val index = timeline.indexOfFirst { it is ChatTimelineItem.MessageItem && it.message.id == highlightedMessageId }
        if (highlightedMessageId == null || index < 0 || highlightedMessageIdState.value == highlightedMessageId) return@LaunchedEffect
        highlightedMessageIdState.value = highlightedMessageId
        followLatest.value = false
        listState.scrollToItem(index)
        highlightAlpha.snapTo(1f)
        highlightAlpha.animateTo(0f, tween(1600))
    }
    LaunchedEffect(actionMessage) {
        val message = actionMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        onClearActionMessage()
    }

    Box(Modifier.fillMaxSize().background(GooseBackground)) {
        Column(Modifier.fillMaxSize().imePadding()) {
            GooseHeaderBar(
                title = title,
                subtitle = subtitle,
                isVerified = isVerified,
                onTitleClick = onTitleClick,
                leftContent = { IconButton(onClick = onBackClick, content = ComposableSingletonsShared.ChatScreenKt.backIcon) },
                rightContent = { if (isSecret) Icon(Icons.Default.Lock, contentDescription = "Секретный чат", tint = GooseAccent) },
            )
            Box(Modifier.weight(1f)) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                ) {
                    if (isSecret) {
                        val items = secretMessages.orEmpty()
                        val itemContent = ChatScreenSecretMessageItem(items, highlightAlpha, items, highlightedMessageIdState)
                        items(
                            count = items.size,
                            key = ChatScreenSecretMessageKeyLambda({ _, item -> (item as SecretMessage).id }, items),
                            contentType = ChatScreenSecretMessageTypeLambda(items),
                        ) { index -> itemContent(this, index) }
                    } else {
                        val itemContent = ChatTimelineItemContent(
                            timeline, downloadingMessageIds, emptyMap(), uploadingImageProgress, highlightAlpha,
                            onFileClick, onCancelImageUpload, onCancelFileDownload, fullscreenImageState,
                            onAcceptSecretChatRequest, onDeclineSecretChatRequest, onOpenSecretChatRequest,
                            timeline, highlightedMessageIdState,
                        )
                        items(
                            count = timeline.size,
                            key = ChatScreenItemKeyLambda({ _, item -> (item as ChatTimelineItem).id }, timeline),
                            contentType = ChatScreenItemTypeLambda(timeline),
                        ) { index -> itemContent(this, index) }
                    }
                }
                if (unreadMessageCount.intValue > 0) {
                    SmallFloatingActionButton(
                        onClick = {
                            unreadMessageCount.intValue = 0
                            firstUnreadTimelineItemId.value = null
                            followLatest.value = true
                            scope.launch { listState.animateScrollToItem((itemCount - 1).coerceAtLeast(0)) }
                        },
                        containerColor = GooseAccent,
                        modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                        content = ComposableSingletonsShared.ChatScreenKt.newMessagesIcon,
                    )
                }
            }
            ChatInputBar(
                draft = messageDraft,
                onDraftChanged = onMessageDraftChanged,
                disabledPlaceholder = inputDisabledPlaceholder,
                canAttach = !isSecret,
                onSend = {
                    followLatest.value = true
                    onSendMessage(messageDraft)
                },
                onSendImage = onSendImage,
                onSendFile = onSendFile,
            )
        }
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp),
            snackbar = ComposableSingletonsShared.ChatScreenKt.errorSnackbar,
        )
        fullscreenImageState.value?.let { state ->
            FullscreenImageViewer(state, onDismiss = { fullscreenImageState.value = null })
        }
    }
}

private fun chatScrollAction(event: ChatScrollEvent, followLatest: Boolean): ChatScrollAction = when (event) {
    ChatScrollEvent.InitialContent -> ChatScrollAction.ScrollImmediately
    ChatScrollEvent.OwnMessage, ChatScrollEvent.JumpToLatest -> ChatScrollAction.ScrollAnimated
    ChatScrollEvent.IncomingMessage -> if (followLatest) ChatScrollAction.ScrollAnimated else ChatScrollAction.ShowUnreadIndicator
}

/** True when the last item ends within [tolerancePx] of the viewport's bottom, or the list is empty. */
internal fun isAtChatBottom(listState: LazyListState, tolerancePx: Int): Boolean {
    val info = listState.layoutInfo
    val last = info.visibleItemsInfo.lastOrNull() ?: return true
    return last.index == info.totalItemsCount - 1 && last.offset + last.size <= info.viewportEndOffset + tolerancePx
}

@Composable
private fun ChatInputBar(
    draft: String,
    onDraftChanged: (String) -> Unit,
    disabledPlaceholder: String?,
    canAttach: Boolean,
    onSend: () -> Unit,
    onSendImage: (Uri) -> Unit,
    onSendFile: (Uri) -> Unit,
) {
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(onSendImage) }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(onSendFile) }
    var attachMenuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(GooseCardBackground)
            .navigationBarsPadding()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (disabledPlaceholder != null) {
            Text(disabledPlaceholder, color = GooseSecondaryText, fontSize = 14.sp, modifier = Modifier.fillMaxWidth().padding(12.dp))
            return@Row
        }
        if (canAttach) {
            Box {
                IconButton(onClick = { attachMenuOpen = true }) {
                    Icon(Icons.Default.AttachFile, contentDescription = "Прикрепить", tint = GooseWhite)
                }
                DropdownMenu(expanded = attachMenuOpen, onDismissRequest = { attachMenuOpen = false }) {
                    DropdownMenuItem(
                        text = { Text("Фото") },
                        leadingIcon = { Icon(Icons.Default.Image, contentDescription = null) },
                        onClick = {
                            attachMenuOpen = false
                            pickImage.launch("image/*")
                        },
                    )
                    DropdownMenuItem(
                        text = { Text("Файл") },
                        leadingIcon = { Icon(Icons.Default.Description, contentDescription = null) },
                        onClick = {
                            attachMenuOpen = false
                            pickFile.launch("*/*")
                        },
                    )
                }
            }
        }
        BasicTextField(
            value = draft,
            onValueChange = onDraftChanged,
            textStyle = TextStyle(color = GooseBackground, fontSize = 15.sp),
            cursorBrush = SolidColor(GooseBackground),
            maxLines = 5,
            modifier = Modifier.weight(1f).heightIn(min = 40.dp),
            decorationBox = { inner ->
                Box(
                    Modifier.clip(RoundedCornerShape(12.dp)).background(GooseFieldBackground).padding(horizontal = 12.dp, vertical = 10.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    if (draft.isEmpty()) Text("Сообщение", color = GooseMutedText, fontSize = 15.sp)
                    inner()
                }
            },
        )
        IconButton(onClick = onSend, enabled = draft.isNotBlank()) {
            Icon(
                Icons.AutoMirrored.Filled.Send,
                contentDescription = "Отправить",
                tint = if (draft.isNotBlank()) GooseAccent else GooseMutedText
            )
        }
    }
}

/** One message: text, an image that opens fullscreen, or a file that downloads on tap. */
@Composable
internal fun MessageBubble(
    msg: Message,
    isDownloading: Boolean,
    downloadProgress: Float?,
    uploadProgress: Float?,
    highlightAmount: Float,
    onFileClick: (Message) -> Unit,
    onCancelImageUpload: (String) -> Unit,
    onCancelFileDownload: (String) -> Unit,
    onOpenFullscreenImage: (Any, String?) -> Unit,
) {
    BubbleFrame(isMine = msg.isMine, highlightAmount = highlightAmount, time = msg.sentAt, status = msg.status) {
        val textColor = if (msg.isMine) GooseBackground else GooseWhite
        when (msg.type) {
            MessageType.TEXT -> Text(msg.text, color = textColor, fontSize = 15.sp)
            MessageType.IMAGE -> {
                val model = resolveMessageImageModel(msg.localPath)
                val image = rememberMessageImage(model)
                val ratio = extractImageAspectRatio(msg.imageWidth ?: 0, msg.imageHeight ?: 0)
                Box(
                    modifier = Modifier
                        .width(ChatImageBubbleWidth)
                        .height(calculateChatImagePreviewHeight(ChatImageBubbleWidth, ratio).coerceAtLeast(ChatImageBubbleMinHeight))
                        .clip(RoundedCornerShape(10.dp))
                        .background(GooseBackground)
                        .clickable(enabled = model != null) { model?.let { onOpenFullscreenImage(it, msg.fileName) } },
                    contentAlignment = Alignment.Center,
                ) {
                    image?.let {
                        Image(
                            it,
                            contentDescription = msg.fileName ?: "Фото",
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize()
                        )
                    } ?: Icon(
                        Icons.Default.Image,
                        contentDescription = msg.fileName ?: "Фото",
                        tint = GooseMutedText,
                        modifier = Modifier.size(36.dp)
                    )
                    if (uploadProgress != null && msg.clientMessageId != null) {
                        TelegramTransferLoader(uploadProgress, 44.dp, 3.dp) { onCancelImageUpload(msg.clientMessageId) }
                    } else if (msg.status == "downloading") {
                        TelegramTransferLoader(0f, 44.dp, 3.dp) {}
                    }
                }
            }
            MessageType.FILE -> Row(
                modifier = Modifier.clickable(enabled = !isDownloading) { onFileClick(msg) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (isDownloading) {
                    TelegramTransferLoader(downloadProgress ?: 0f, 30.dp, 2.6.dp) { onCancelFileDownload(msg.id) }
                } else {
                    Icon(Icons.Default.Description, contentDescription = "Файл", tint = textColor, modifier = Modifier.size(30.dp))
                }
                Spacer(Modifier.width(8.dp))
                Column {
                    Text(msg.fileName ?: "Файл", color = textColor, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    msg.sizeBytes?.let { Text(formatStorageBytes(it), color = textColor.copy(alpha = 0.7f), fontSize = 12.sp) }
                }
            }
        }
    }
}

/** One decrypted message of a secret chat. */
@Composable
internal fun SecretMessageBubble(secretMessage: SecretMessage, highlightAmount: Float) {
    BubbleFrame(
        isMine = secretMessage.isMine,
        highlightAmount = highlightAmount,
        time = secretMessage.sentAt,
        status = secretMessage.status
    ) {
        Text(
            secretMessage.text,
            color = if (secretMessage.isMine) GooseBackground else GooseWhite,
            fontSize = 15.sp,
        )
    }
}

/** A secret-chat request in the chat with its peer: accept or decline it, or open the chat it started. */
@Composable
internal fun SecretChatRequestBubble(
    bubble: SecretRequestBubbleModel,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    onOpen: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(GooseCardBackground).padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Default.Lock, contentDescription = null, tint = GooseAccent)
        Text(
            if (bubble.isIncoming) "${bubble.request.requesterNickname} предлагает секретный чат" else "Вы предложили секретный чат",
            color = GooseWhite,
            fontSize = 14.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (bubble.isIncoming) {
                TextButton(onClick = onDecline, content = ComposableSingletonsShared.ChatScreenKt.declineButtonText)
                TextButton(onClick = onAccept, content = ComposableSingletonsShared.ChatScreenKt.acceptButtonText)
            } else {
                TextButton(onClick = onOpen, content = ComposableSingletonsShared.ChatScreenKt.openButtonText)
            }
        }
    }
}

@Composable
private fun BubbleFrame(isMine: Boolean, highlightAmount: Float, time: Long, status: String, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = if (isMine) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            modifier = Modifier
                .widthIn(max = 290.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (isMine) GooseAccent else GooseCardBackground)
                .background(GooseWhite.copy(alpha = 0.35f * highlightAmount))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            content()
            Row(modifier = Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                Text(formatMessageTime(time), color = if (isMine) GooseBackground.copy(alpha = 0.6f) else GooseMutedText, fontSize = 11.sp)
                if (isMine) {
                    Text(
                        when (status) {
                            "sending" -> " · отправка"
                            "error" -> " · не отправлено"
                            else -> " · отправлено"
                        },
                        color = if (status == "error") ErrorColor else GooseBackground.copy(alpha = 0.6f),
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

private fun formatMessageTime(timestamp: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timestamp))

/** A content Uri as it is; a downloaded file through the app's FileProvider, so another app can open it. */
internal fun resolveOpenableMessageFileUri(context: Context, normalizedLocalPath: String): Uri? {
    if (normalizedLocalPath.startsWith("content://")) return Uri.parse(normalizedLocalPath)
    val file = File(normalizedLocalPath.removePrefix("file://")).takeIf { it.isFile } ?: return null
    return runCatching { FileProvider.getUriForFile(context, "${context.packageName}.files", file) }.getOrNull()
}
