/*
 * Applies a viewed-channel profile reply, then clears the pending handle on every outcome.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.model.ChannelProfile

internal suspend fun ChatViewModel.applyViewedChannelProfile(
    status: String,
    profile: ChannelProfile?,
    errorCode: String?
) {
    // A success status with a null profile counts as an error.
    if (status == "success" && profile != null) {
        applyChannelProfile(profile)
        viewedChannelProfileState = "success"
    } else {
        viewedChannelProfileState = if (errorCode == "unauthorized") "unauthorized" else "error"
        showViewedChannelError(channelErrorMessage(errorCode))
    }
    pendingViewedChannelHandle = null
}
