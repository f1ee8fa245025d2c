/*
 * Wraps an open callback as a no-argument action that passes on the secret chat request held by
 * its bubble.
 */
package com.meltanex.app.ui.screens

import com.meltanex.app.data.network.SecretChatRequestInfo

internal class ChatScreenOpenSecretRequestAction(
    private val onOpenSecretChatRequest: (SecretChatRequestInfo) -> Unit,
    private val bubble: SecretRequestBubbleModel,
) : () -> Unit {
    override fun invoke() {
        onOpenSecretChatRequest(bubble.request)
    }
}
