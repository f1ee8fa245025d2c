/*
 * Opens the secret chat in the ChatViewModel; an empty secretChatId does nothing.
 */
package com.meltanex.app

import com.meltanex.app.ui.viewmodel.ChatViewModel

internal fun openSecretChatAction(
    secretChatId: String,
    vm: ChatViewModel
) {
    if (secretChatId.isNotEmpty()) vm.openSecretChat(secretChatId)
}
