/*
 * Logs a secret closures ack with its error code or status and the deleted count, which defaults
 * to zero.
 */
package com.meltanex.app.ui.viewmodel

internal suspend fun ChatViewModel.logSecretClosuresAck(status: String, errorCode: String?, deletedCount: Int?) {
    appendDevLog("secret", "Secret closures ack: ${errorCode ?: status}, deleted=${deletedCount ?: 0}")
}
