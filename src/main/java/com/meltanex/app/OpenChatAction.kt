/*
 * Opens chatId in the ChatViewModel; an empty id does nothing.
 */
package com.meltanex.app

import com.meltanex.app.ui.viewmodel.ChatViewModel

internal fun openChatAction(
    chatId: String,
    vm: ChatViewModel
) {
    if (chatId.isNotEmpty()) {
        vm.openChat(chatId)
    }
}
