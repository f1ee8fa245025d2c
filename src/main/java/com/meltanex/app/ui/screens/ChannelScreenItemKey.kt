/*
 * Turns a list index into the string key of the post at that index; the index must be in range.
 */
package com.meltanex.app.ui.screens

import com.meltanex.app.data.model.ChannelPost

private class ChannelScreenItemKey(
    private val key: (ChannelPost) -> String,
    private val items: List<ChannelPost>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
