/*
 * Reacts to secret-device registration. Success marks secret chats ready and fetches requests,
 * plus chats and pending messages for this device; failure sets error and logs.
 */
package com.meltanex.app.ui.viewmodel

internal suspend fun ChatViewModel.handleSecretDeviceRegisterResult(status: String, errorCode: String?) {
    if (status == "success") {
        setSecretChatsState("ready")
        // With a null socket, all three fetches are skipped, but the state is still set to ready.
        socket?.requestSecretChatRequests()
        socket?.requestSecretChats(secretDeviceId)
        socket?.requestPendingSecretMessages(secretDeviceId)
    } else {
        setSecretChatsState("error")
        appendDevLog("secret", "Device registration failed: ${errorCode ?: status}")
    }
}
