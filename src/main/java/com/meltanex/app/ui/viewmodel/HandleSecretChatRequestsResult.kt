/*
 * Replaces both secret-request lists with the server's snapshot after removing duplicates, and
 * makes each request's chat visible. A failed reply changes nothing and only writes a dev-log
 * entry.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.SecretChatRequestInfo

internal suspend fun ChatViewModel.handleSecretChatRequestsResult(
    status: String,
    incoming: List<SecretChatRequestInfo>,
    outgoing: List<SecretChatRequestInfo>,
    errorCode: String?
) {
    if (status != "success") {
        appendDevLog("secret", "Secret requests failed: ${errorCode ?: status}")
        return
    }
    // Only the received lists are deduplicated and stored; unlike the single-request handlers,
    // they are not appended to the current lists.
    val incomingRequests = dedupeIncomingSecretRequests(incoming)
    val outgoingRequests = dedupeOutgoingSecretRequests(outgoing)
    setIncomingSecretChatRequests(incomingRequests)
    setOutgoingSecretChatRequests(outgoingRequests)
    ensureSecretRequestChatsVisible(incomingRequests, incoming = true)
    ensureSecretRequestChatsVisible(outgoingRequests, incoming = false)
    // A crypto_unavailable state is kept, while any other state, including error, becomes ready.
    if (secretChatsState != "crypto_unavailable") {
        setSecretChatsState("ready")
    }
}
