/*
 * Applies the server reply to a secret chat deletion. On failure, it clears the pending delete
 * state and shows an error. On success, it removes the resolved chat locally and runs the stored
 * success callback once.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.SecretChatInfo

// Resolves the deleted chat id from the response, the chat info or the pending request.
internal suspend fun ChatViewModel.handleSecretChatDeleteResult(
    status: String,
    secretChatId: String?,
    chat: SecretChatInfo?,
    errorCode: String?
) {
    if (status != "success") {
        pendingSecretChatDeleteId = null
        pendingSecretChatDeleteSuccess = null
        appendDevLog("secret", "Secret chat delete failed: ${errorCode ?: status}")
        showSecretChatError(secretChatErrorMessage(errorCode))
        return
    }

    val resolvedId = when {
        !secretChatId.isNullOrBlank() -> secretChatId.trim()
        else -> chat?.secretChatId?.trim()?.takeIf { it.isNotEmpty() } ?: pendingSecretChatDeleteId
    }
    if (!resolvedId.isNullOrBlank()) {
        removeSecretChatLocally(resolvedId)
    }

    // The callback is read before the pending fields are cleared, so it still runs after they are
    // reset.
    val success = pendingSecretChatDeleteSuccess
    pendingSecretChatDeleteId = null
    pendingSecretChatDeleteSuccess = null
    success?.invoke()
}
