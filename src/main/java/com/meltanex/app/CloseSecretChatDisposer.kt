/*
 * Effect cleanup that closes the given secret chat in the ChatViewModel; an empty secretChatId
 * skips the call, as openSecretChatAction does.
 */
package com.meltanex.app

import androidx.compose.runtime.DisposableEffectResult
import com.meltanex.app.ui.viewmodel.ChatViewModel

internal class CloseSecretChatDisposer(
    private val secretChatId: String,
    private val vm: ChatViewModel
) : DisposableEffectResult {
    override fun dispose() {
        if (secretChatId.isNotEmpty()) vm.closeSecretChat(secretChatId)
    }
}
