/*
 * Turns a list index into the content type of the post at that index, via the given function.
 */
package com.meltanex.app.ui.screens

import com.meltanex.app.data.model.ChannelPost

private class ChannelScreenItemContentType(
    private val contentType: (ChannelPost) -> Any?,
    private val items: List<ChannelPost>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
