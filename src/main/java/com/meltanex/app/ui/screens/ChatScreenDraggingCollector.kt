/*
 * Turns off following the latest messages when a false value arrives while the shared dragging
 * state still reads true.
 */
package com.meltanex.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class ChatScreenDraggingCollector(
    private val currentIsUserDragging: State<Boolean>,
    private val followLatest: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A true value, or any value outside a drag, changes nothing.
        if (currentIsUserDragging.value && !value) {
            followLatest.value = false
        }
    }
}
