/*
 * Ends a DisposableEffect by having the ChatViewModel clear the viewed user profile on disposal.
 */
package com.meltanex.app

import androidx.compose.runtime.DisposableEffectResult
import com.meltanex.app.ui.viewmodel.ChatViewModel

internal class ClearViewedProfileOnDispose(
    private val vm: ChatViewModel
) : DisposableEffectResult {
    override fun dispose() {
        vm.clearViewedUserProfile()
    }
}
