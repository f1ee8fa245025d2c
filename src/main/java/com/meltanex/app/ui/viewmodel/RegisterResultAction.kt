/*
 * Handles a registration result. On success it stores any invite info and logs in at once if the
 * last nickname and password are non-blank; otherwise the auth state becomes a
 * "register_"-prefixed value.
 */
package com.meltanex.app.ui.viewmodel

import com.meltanex.app.data.network.InviteInfo

internal fun ChatViewModel.registerResultAction(status: String, inviteInfo: InviteInfo?) {
    if (status == "success") {
        inviteInfo?.let { updateInviteInfo(it) }
        val nick = lastAuthNickname
        val pass = lastAuthPassword
        if (!nick.isNullOrBlank() && !pass.isNullOrBlank()) {
            authRequestInFlight = true
            setAuthState("loading")
            socket?.auth(nick, pass)
        } else {
            setAuthState("register_success")
        }
    } else {
        appendDevLog("register", "Ошибка регистрации: $status")
        // For example, status "taken" sets auth state "register_taken".
        setAuthState("register_$status")
    }
}
