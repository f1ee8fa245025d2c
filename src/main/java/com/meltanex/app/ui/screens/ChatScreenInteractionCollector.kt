/*
 * Tracks drag gestures on the chat list and decides, when a drag ends, whether the screen keeps
 * following the newest messages. A drag start is stored in a shared reference and marks the user
 * as dragging. A matching stop first waits for scrolling to settle, while a cancel checks the
 * position at once. If the list then sits within the bottom tolerance, follow mode turns back on
 * and the unread count and first unread item id are cleared; otherwise follow mode turns off.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

internal class ChatScreenInteractionCollector(
    private val activeDrag: Ref.ObjectRef<DragInteraction.Start?>,
    private val listState: LazyListState,
    private val bottomTolerancePx: Int,
    private val isUserDragging: MutableState<Boolean>,
    private val followLatest: MutableState<Boolean>,
    private val unreadMessageCount: MutableIntState,
    private val firstUnreadTimelineItemId: MutableState<String?>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        when (value) {
            is DragInteraction.Start -> {
                // Each new start replaces the stored one, so only the latest drag can be ended.
                activeDrag.element = value
                isUserDragging.value = true
            }

            is DragInteraction.Stop -> {
                // A stop whose start is not the stored drag belongs to an older gesture and is
                // ignored, leaving the current drag active.
                if (value.start != activeDrag.element) return
                // Wait until the scroll that follows the drag has settled.
                snapshotFlow { listState.isScrollInProgress }.first { inProgress -> !inProgress }
                val atBottom = isAtChatBottom(listState, bottomTolerancePx)
                followLatest.value = atBottom
                if (atBottom) {
                    unreadMessageCount.intValue = 0
                    firstUnreadTimelineItemId.value = null
                }
                // Dragging is cleared only after the follow decision, so other collectors still
                // see the drag while follow mode is set.
                isUserDragging.value = false
                activeDrag.element = null
            }

            is DragInteraction.Cancel -> {
                // Same matching rule as for a stop: a stale cancel must not end the current drag.
                if (value.start != activeDrag.element) return
                // A cancel does not wait for scrolling to settle before checking whether the list
                // is at the bottom.
                val atBottom = isAtChatBottom(listState, bottomTolerancePx)
                followLatest.value = atBottom
                if (atBottom) {
                    unreadMessageCount.intValue = 0
                    firstUnreadTimelineItemId.value = null
                }
                isUserDragging.value = false
                activeDrag.element = null
            }
        }
    }
}
