/*
 * Keeps the chat pinned to its last item while follow mode is on. Each new bottom layout signature
 * is compared with the previous one kept in a shared reference. A changed viewport height or
 * trailing padding, or a resized last item, scrolls the list back to the top of the last item.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ChatScreenScrollAnchorCollector(
    private val previousSignature: Ref.ObjectRef<ChatBottomLayoutSignature?>,
    private val listState: LazyListState,
    private val currentFollowLatest: State<Boolean>,
    private val currentLastItemIndex: State<Int>,
) : FlowCollector<ChatBottomLayoutSignature> {
    override suspend fun emit(value: ChatBottomLayoutSignature) {
        val oldValue = previousSignature.element
        // The reference is updated before the early return, so the next comparison always uses the
        // latest signature.
        previousSignature.element = value
        // The first signature only seeds the reference, and nothing scrolls when follow mode is
        // off or the list is empty.
        if (oldValue == null || !currentFollowLatest.value || currentLastItemIndex.value < 0) {
            return
        }
        val viewportChanged = oldValue.viewportHeightPx != value.viewportHeightPx
        val afterPaddingChanged = oldValue.afterContentPaddingPx != value.afterContentPaddingPx
        // The item count must be equal, so a newly added item does not count as a resize of the
        // last one.
        val lastItemResized = oldValue.totalItemsCount == value.totalItemsCount &&
            oldValue.lastItemSizePx != null &&
            value.lastItemSizePx != null &&
            oldValue.lastItemSizePx != value.lastItemSizePx
        if (viewportChanged || afterPaddingChanged || lastItemResized) {
            listState.scrollToItem(currentLastItemIndex.value, scrollOffset = 0)
        }
    }
}
