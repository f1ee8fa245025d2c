/*
 * Wraps a secret chat request with a flag that marks it as incoming.
 */
package com.meltanex.app.ui.screens

import com.meltanex.app.data.network.SecretChatRequestInfo

internal data class SecretRequestBubbleModel(
    val request: SecretChatRequestInfo,
    val isIncoming: Boolean
)
