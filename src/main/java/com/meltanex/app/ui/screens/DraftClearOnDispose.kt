/*
 * Reports an empty message draft through the callback when its effect is disposed.
 */
package com.meltanex.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class DraftClearOnDispose(
    private val onMessageDraftChanged: (String) -> Unit
): DisposableEffectResult {
    override fun dispose() {
        onMessageDraftChanged("")
    }
}
