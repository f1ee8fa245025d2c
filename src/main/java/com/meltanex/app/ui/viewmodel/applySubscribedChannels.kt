/*
 * Applies one page of subscribed channels: each channel is stored and added as a chat with a
 * preview, then queued for a one-post fetch, and further pages are requested 50 at a time.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.model.ChannelProfile

internal suspend fun ChatViewModel.applySubscribedChannels(
    status: String,
    channels: List<ChannelProfile>,
    hasMore: Boolean,
    nextOffset: Int?,
    errorCode: String?
) {
    // Cleared first, so a failed page also ends the pending request.
    pendingSubscribedChannelsOffset = null
    if (status != "success") {
        appendDevLog("channels", "Не удалось загрузить подписки каналов: ${errorCode ?: status}")
        return
    }
    channels.forEach { channel ->
        applyChannelProfile(channel)
        repo.addChatIfNotExists(channel.handle)
        repo.updateChatPreviewByNickname(channel.handle, channel.description.ifBlank { "Канал" })
        // Fetch only the latest post to fill the channel's chat preview
        pendingChannelPreviewHandles = pendingChannelPreviewHandles + channel.handle
        socket?.requestChannelPosts(channel.handle, limit = 1)
    }
    // A page with hasMore but no nextOffset stops paging.
    if (hasMore) {
        nextOffset?.let {
            pendingSubscribedChannelsOffset = it
            socket?.requestSubscribedChannels(offset = it, limit = 50)
        }
    }
}
