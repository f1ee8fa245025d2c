/*
 * Wraps a decline callback as a no-argument action that passes on the secret chat request held by
 * its bubble.
 */
package com.meltanex.app.ui.screens

import com.meltanex.app.data.network.SecretChatRequestInfo

internal class ChatScreenDeclineSecretRequestAction(
    private val onDeclineSecretChatRequest: (SecretChatRequestInfo) -> Unit,
    private val bubble: SecretRequestBubbleModel,
) : () -> Unit {
    override fun invoke() {
        onDeclineSecretChatRequest(bubble.request)
    }
}
