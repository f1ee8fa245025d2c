/*
 * Applies a secret message ack to the repository first. Only when the status is "error" does it
 * log the problem and show it to the user.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.SecretMessageAck

internal suspend fun ChatViewModel.handleSecretMessageAck(ack: SecretMessageAck) {
    secretRepo.applySecretMessageAck(ack)
    if (ack.status == "error") {
        appendDevLog("secret", "Secret message ack error: ${ack.errorCode ?: ack.status}")
        showSecretChatError(secretChatErrorMessage(ack.errorCode))
    }
}
