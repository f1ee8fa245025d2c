/*
 * Applies the reply to an outgoing secret-chat request. Failure sets the error state and shows a
 * message built from the error code. Success stores the request, shows its chat and reports that
 * it was sent.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.SecretChatRequestInfo

internal suspend fun ChatViewModel.handleSecretChatRequestResult(
    status: String,
    request: SecretChatRequestInfo?,
    errorCode: String?
) {
    // The pending nickname is cleared before branching, so it is reset on both the failure and the
    // success path.
    pendingSecretChatRequestNickname = null
    // A success status that arrives without a request is still handled as a failure.
    if (status != "success" || request == null) {
        setSecretChatsState("error")
        showViewedUserError(secretChatErrorMessage(errorCode))
    } else {
        setOutgoingSecretChatRequests(dedupeOutgoingSecretRequests(outgoingSecretChatRequests + request))
        ensureSecretRequestChatVisible(request, incoming = false)
        setSecretChatsState("ready")
        showViewedUserInfo("Запрос секретного чата отправлен")
    }
}
