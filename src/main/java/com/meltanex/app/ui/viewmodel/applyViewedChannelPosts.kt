/*
 * Handles a channel-posts reply. It can answer the open channel's first page, its request for
 * older posts, or a preview fetch queued by applySubscribedChannels. A preview reply only updates
 * that chat's preview and removes the handle from the pending set.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.model.ChannelPost

internal suspend fun ChatViewModel.applyViewedChannelPosts(
    channel: String?,
    status: String,
    posts: List<ChannelPost>,
    hasMore: Boolean,
    nextBeforePostId: String?,
    errorCode: String?
) {
    // Read before the pending fields are cleared below.
    val isOlderRequest = pendingChannelOlderBeforePostId != null
    // Posts requested only to refresh a subscribed channel's chat preview, not for the open channel
    val isSubscriptionPreview = channel != null &&
        channel in pendingChannelPreviewHandles &&
        pendingChannelPostsHandle != channel &&
        pendingChannelOlderBeforePostId == null
    // A preview reply leaves the open channel's request pending, to be matched or sent again.
    if (!isSubscriptionPreview) pendingChannelPostsHandle = null
    // Cleared on every reply, so the next older-page request starts fresh.
    pendingChannelOlderBeforePostId = null
    if (status == "success") {
        if (isSubscriptionPreview) {
            pendingChannelPreviewHandles = pendingChannelPreviewHandles - channel.orEmpty()
            updateSubscribedChannelPreview(channel, posts.lastOrNull()?.text)
            return
        }
        // Older posts are prepended and the first copy of each postId is kept. For example, older
        // [a,b] plus shown [b,c] gives [a,b,c].
        viewedChannelPosts = if (isOlderRequest) (posts + viewedChannelPosts).distinctBy { it.postId } else posts
        viewedChannelHasMorePosts = hasMore
        viewedChannelNextBeforePostId = nextBeforePostId
        viewedChannelPostsState = if (viewedChannelPosts.isEmpty()) "empty" else "success"
        viewedChannelOlderPostsState = "idle"
        // The preview takes the last post of the merged list, or null when it is empty.
        updateSubscribedChannelPreview(channel, viewedChannelPosts.lastOrNull()?.text)
    } else {
        if (isSubscriptionPreview) {
            pendingChannelPreviewHandles = pendingChannelPreviewHandles - channel.orEmpty()
            return
        }
        // A failed older-page request leaves the state of the posts already shown untouched.
        if (isOlderRequest) {
            viewedChannelOlderPostsState = "error"
        } else {
            viewedChannelPostsState = "error"
        }
        showViewedChannelError(channelErrorMessage(errorCode))
    }
}
