/*
 * Handles a batch of pending secret messages, then confirms to the server, under secretDeviceId,
 * only the ids that handleSecretMessage reported as handled.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.SecretMessageEnvelope

internal suspend fun ChatViewModel.handlePendingSecretMessages(
    status: String,
    messages: List<SecretMessageEnvelope>,
    errorCode: String?
) {
    // On failure, nothing is processed or confirmed, and the log shows the error code or the
    // status.
    if (status != "success") {
        appendDevLog("secret", "Pending secret messages failed: ${errorCode ?: status}")
        return
    }

    val ids = mutableListOf<String>()
    for (envelope in messages) {
        // Only envelopes that were handled get confirmed to the server.
        if (handleSecretMessage(envelope)) {
            ids.add(envelope.serverSecretMessageId)
        }
    }

    // No confirm call goes out if nothing was handled or the socket is null.
    if (ids.isNotEmpty()) {
        socket?.confirmSecretMessagesReceived(secretDeviceId, ids)
    }
}
