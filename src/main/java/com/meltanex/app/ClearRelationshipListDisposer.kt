/*
 * When its DisposableEffect leaves composition, dispose() has the ChatViewModel clear the
 * relationship list screen.
 */
package com.meltanex.app

import androidx.compose.runtime.DisposableEffectResult
import com.meltanex.app.ui.viewmodel.ChatViewModel

internal class ClearRelationshipListDisposer(
    private val vm: ChatViewModel
) : DisposableEffectResult {
    override fun dispose() {
        vm.clearRelationshipListScreen()
    }
}
