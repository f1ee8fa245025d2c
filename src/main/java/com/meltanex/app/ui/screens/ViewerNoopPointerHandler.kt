/*
 * Pointer handler that does nothing: invoke returns at once, installing no gesture detection.
 */
package com.meltanex.app.ui.screens

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

object ViewerNoopPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = Unit
}
