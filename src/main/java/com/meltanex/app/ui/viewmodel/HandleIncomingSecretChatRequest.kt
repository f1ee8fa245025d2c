/*
 * Records an incoming secret-chat request: it is added to the incoming list with duplicates
 * removed, its chat is shown as incoming, and the requester's nickname is logged.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.SecretChatRequestInfo

internal suspend fun ChatViewModel.handleIncomingSecretChatRequest(request: SecretChatRequestInfo) {
    setIncomingSecretChatRequests(dedupeIncomingSecretRequests(incomingSecretChatRequests + request))
    ensureSecretRequestChatVisible(request, incoming = true)
    appendDevLog("secret", "Incoming secret chat request from ${request.requesterNickname}")
}
