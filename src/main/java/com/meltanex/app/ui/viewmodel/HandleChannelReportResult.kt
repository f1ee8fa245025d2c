/*
 * Finishes a channel report by clearing the pending handle and setting the report state. The error
 * text is built from the code and any retry timing sent.
 */
package com.meltanex.app.ui.viewmodel

internal fun ChatViewModel.handleChannelReportResult(
    status: String,
    errorCode: String,
    retryAfterSeconds: Int?,
    nextAllowedAt: Long?
) {
    pendingChannelReportHandle = null
    if (status == "success") {
        setViewedChannelReportState("success")
        showViewedChannelInfo("Жалоба отправлена")
    } else {
        setViewedChannelReportState("error")
        showViewedChannelError(channelReportErrorMessage(errorCode, retryAfterSeconds, nextAllowedAt))
    }
}
