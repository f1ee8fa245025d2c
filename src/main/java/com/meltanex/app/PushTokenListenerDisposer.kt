/*
 * When its effect is disposed, unregisters the SharedPreferences change listener through the
 * SessionManager, so push token changes stop reaching it once composition ends.
 */
package com.meltanex.app

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import com.meltanex.app.data.local.SessionManager

internal class PushTokenListenerDisposer(
    private val sessionManager: SessionManager,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        sessionManager.unregisterPushTokenListener(listener)
    }
}
