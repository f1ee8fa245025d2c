/*
 * Forwards a user-report response unchanged, in the same argument order, to
 * handleUserReportResult.
 */
package com.meltanex.app.ui.viewmodel

internal fun ChatViewModel.userReportUpdate(
    status: String,
    errorCode: String?,
    nickname: String?,
    isMuted: Boolean,
    retryAfterSeconds: Int?,
    nextAllowedAt: Long?
) {
    handleUserReportResult(status, errorCode, nickname, isMuted, retryAfterSeconds, nextAllowedAt)
}
