/*
 * Draws the post at a list index and then a 10 dp spacer, as one lazy-list item body.
 */
package com.meltanex.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meltanex.app.data.model.ChannelPost

private class ChannelScreenItemContent(
    private val items: List<ChannelPost>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, or the lookup throws.
        ChannelPostBubble(post = items[index])
        // The spacer comes after every post, including the last one.
        Spacer(modifier = Modifier.height(10.dp))
    }
}
