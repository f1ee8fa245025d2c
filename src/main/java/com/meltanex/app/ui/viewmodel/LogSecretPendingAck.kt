/*
 * Logs a secret pending ack with its error code or status and the deleted count, which defaults to
 * zero.
 */
package com.meltanex.app.ui.viewmodel

internal suspend fun ChatViewModel.logSecretPendingAck(status: String, errorCode: String?, deletedCount: Int?) {
    appendDevLog("secret", "Secret pending ack: ${errorCode ?: status}, deleted=${deletedCount ?: 0}")
}
