/*
 * Renders one row of a chat's lazy timeline from a row index: a message row draws a MessageBubble
 * with its transfer progress and highlight values looked up by id, and a secret chat request row
 * draws a SecretChatRequestBubble with remembered accept, decline and open actions. A spacer then
 * separates rows.
 */
package com.meltanex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.meltanex.app.data.model.Message
import com.meltanex.app.data.network.SecretChatRequestInfo

/**
 * items supplies the row content and normalTimelineItems only decides spacing; the two lists are
 * read independently of each other.
 */
internal class ChatTimelineItemContent(
    private val items: List<ChatTimelineItem>,
    private val downloadingMessageIds: Set<String>,
    private val downloadingMessageProgress: Map<String, Float>,
    private val uploadingImageProgress: Map<String, Float>,
    private val highlightAlpha: Animatable<Float, AnimationVector1D>,
    private val onFileClick: (Message) -> Unit,
    private val onCancelImageUpload: (String) -> Unit,
    private val onCancelFileDownload: (String) -> Unit,
    private val fullscreenImageState: MutableState<FullscreenImageState?>,
    private val onAcceptSecretChatRequest: (SecretChatRequestInfo) -> Unit,
    private val onDeclineSecretChatRequest: (SecretChatRequestInfo) -> Unit,
    private val onOpenSecretChatRequest: (SecretChatRequestInfo) -> Unit,
    private val normalTimelineItems: List<ChatTimelineItem>,
    private val highlightedMessageIdState: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws when the index is outside items, so callers must index within this
        // list.
        when (val item = items[index]) {
            is ChatTimelineItem.MessageItem -> {
                val msg = item.message
                // Download state and progress are keyed by server message id, and progress stays
                // null when the map has no entry.
                val isDownloading = downloadingMessageIds.contains(msg.id)
                val progress = downloadingMessageProgress[msg.id]
                // Upload progress is keyed by the client id instead, so a message with no
                // clientMessageId never shows upload progress.
                val uploadProgress =
                    msg.clientMessageId?.let { clientId -> uploadingImageProgress[clientId] }
                // Only the highlighted message reads the animated alpha, e.g. at alpha 0.6 that
                // row gets 0.6 and every other row gets 0f.
                val highlightAmount = if (msg.id == highlightedMessageIdState.value) {
                    highlightAlpha.value
                } else {
                    0f
                }
                // Keyed on the state object, the same opener survives recompositions until
                // fullscreenImageState itself is replaced.
                val openFullscreenImage = remember(fullscreenImageState) {
                    ChatScreenFullscreenImageOpener(fullscreenImageState)
                }

                MessageBubble(
                    msg = msg,
                    isDownloading = isDownloading,
                    downloadProgress = progress,
                    uploadProgress = uploadProgress,
                    highlightAmount = highlightAmount,
                    onFileClick = onFileClick,
                    onCancelImageUpload = onCancelImageUpload,
                    onCancelFileDownload = onCancelFileDownload,
                    onOpenFullscreenImage = openFullscreenImage
                )
            }
            is ChatTimelineItem.SecretRequestItem -> {
                val bubble = item.bubble
                SecretChatRequestBubble(
                    bubble = bubble,
                    onAccept = remember(onAcceptSecretChatRequest, bubble) {
                        ChatScreenAcceptSecretRequestAction(onAcceptSecretChatRequest, bubble)
                    },
                    onDecline = remember(onDeclineSecretChatRequest, bubble) {
                        ChatScreenDeclineSecretRequestAction(onDeclineSecretChatRequest, bubble)
                    },
                    onOpen = remember(onOpenSecretChatRequest, bubble) {
                        ChatScreenOpenSecretRequestAction(onOpenSecretChatRequest, bubble)
                    }
                )
            }
        }
        // With three normal items, rows 0 and 1 get 10dp below them and row 2 does not.
        if (index < normalTimelineItems.lastIndex) {
            Spacer(Modifier.height(10.dp))
        }
    }
}
