/*
 * Applies the server's delivery status to an outgoing message: "sent" records the server id and
 * receive time, "error" marks the message failed, and any other status is ignored.
 */
package com.meltanex.app.ui.viewmodel

internal suspend fun ChatViewModel.messageSentStatusAction(
    status: String,
    clientMessageId: String,
    serverMessageId: String?,
    serverReceivedAt: Long?,
    errorCode: String?
) {
    if (status == "sent") {
        repo.markOutgoingMessageSent(
            clientMessageId = clientMessageId,
            serverMessageId = serverMessageId,
            serverReceivedAt = serverReceivedAt
        )
    } else if (status == "error") {
        // A late error never replaces a message already confirmed as sent.
        val alreadySent = repo.isOutgoingMessageSent(clientMessageId)
        if (!alreadySent) {
            // A "user_banned" error also flags the current user as banned before the error is
            // shown.
            if (errorCode == "user_banned") {
                markCurrentUserBanned()
            }
            repo.markOutgoingMessageError(clientMessageId)
            showChatError(messageSendErrorMessage(errorCode))
        }
    }
}
