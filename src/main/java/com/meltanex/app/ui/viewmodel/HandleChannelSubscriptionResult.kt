/*
 * Finishes a subscribe or unsubscribe by clearing the pending handle, then applies the returned
 * channel profile. It keeps the local chat list in step: it adds a chat entry when subscribed and
 * deletes the matching one when not.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.model.ChannelProfile

internal suspend fun ChatViewModel.handleChannelSubscriptionResult(
    status: String,
    channel: ChannelProfile?,
    errorCode: String?
) {
    pendingChannelSubscriptionHandle = null
    if (status != "success" || channel == null) {
        setViewedChannelProfileState("error")
        showViewedChannelError(channelErrorMessage(errorCode))
        return
    }
    applyChannelProfile(channel)
    setViewedChannelProfileState("success")
    if (channel.isSubscribed) {
        repo.addChatIfNotExists(channel.handle)
        // The preview uses the last viewed post's text, then the description, and "Канал" if the
        // description is blank.
        val latestPost = viewedChannelPosts.lastOrNull()
        updateSubscribedChannelPreview(
            channel.handle,
            latestPost?.text ?: channel.description.ifBlank { "Канал" }
        )
        showViewedChannelInfo("Вы подписались на канал")
    } else {
        // Unsubscribing deletes the first local chat whose nickname equals the handle; with no
        // match nothing is deleted.
        chats.firstOrNull { it.nickname == channel.handle }?.let { chat ->
            repo.deleteChat(chat.id)
        }
        showViewedChannelInfo("Вы отписались от канала")
    }
}
