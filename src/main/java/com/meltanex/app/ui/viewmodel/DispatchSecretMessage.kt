/*
 * Passes one incoming secret message envelope to handleSecretMessage, ignoring its result.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.SecretMessageEnvelope

internal suspend fun ChatViewModel.dispatchSecretMessage(event: SecretMessageEnvelope) {
    handleSecretMessage(event)
}
