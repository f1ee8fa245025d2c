/*
 * Effect cleanup that closes the given chat in the ChatViewModel; an empty chatId skips the call,
 * as openChatAction does.
 */
package com.meltanex.app

import androidx.compose.runtime.DisposableEffectResult
import com.meltanex.app.ui.viewmodel.ChatViewModel

internal class CloseChatDisposer(
    private val chatId: String,
    private val vm: ChatViewModel
) : DisposableEffectResult {
    override fun dispose() {
        if (chatId.isNotEmpty()) vm.closeChat(chatId)
    }
}
