/*
 * On disposal, removes the observer from the owner's lifecycle, so it gets no more events after
 * the effect leaves composition.
 */
package com.meltanex.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ProcessObserverDisposer(
    private val processLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        processLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
