/*
 * Callable that passes each push token, null included, to ChatViewModel.setPushToken.
 */
package com.meltanex.app

import com.meltanex.app.ui.viewmodel.ChatViewModel

internal class PushTokenListener(
    private val vm: ChatViewModel
) : (String?) -> Unit {
    override fun invoke(token: String?) {
        vm.setPushToken(token)
    }
}
