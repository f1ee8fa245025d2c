/*
 * Finishes a channel mute toggle by clearing the pending handle. A non-success status or a missing
 * channel shows an error. Otherwise the returned profile is applied and its mute flag picks the
 * message.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.model.ChannelProfile

internal suspend fun ChatViewModel.handleChannelMuteResult(
    status: String,
    channel: ChannelProfile?,
    errorCode: String?
) {
    pendingChannelMuteHandle = null
    if (status != "success" || channel == null) {
        setViewedChannelProfileState("error")
        showViewedChannelError(channelErrorMessage(errorCode))
        return
    }
    applyChannelProfile(channel)
    setViewedChannelProfileState("success")
    showViewedChannelInfo(
        if (channel.isMuted) {
            "Уведомления канала выключены"
        } else {
            "Уведомления канала включены"
        }
    )
}
