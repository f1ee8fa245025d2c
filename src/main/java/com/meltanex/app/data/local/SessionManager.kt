/*
 * Keeps the signed-in nickname and password, a generated device id and a push token in the private
 * "session" SharedPreferences file. saveAuth writes the credentials, isLoggedIn checks them, and
 * clear removes only those two keys, so the device id and push token survive logout. Push-token
 * changes reach callers through a listener that they later unregister with the returned object.
 */
package com.meltanex.app.data.local

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    val nickname: String?
        get() = prefs.getString(KEY_NICKNAME, null)

    val password: String?
        get() = prefs.getString(KEY_PASSWORD, null)

    fun saveAuth(nickname: String, password: String) {
        prefs.edit()
            .putString(KEY_NICKNAME, nickname)
            .putString(KEY_PASSWORD, password)
            .apply()
    }

    fun getOrCreateSecretDeviceId(): String {
        // A blank or whitespace-only stored id counts as missing, so a new one is generated
        // instead.
        val existing = prefs.getString(KEY_SECRET_DEVICE_ID, null)?.trim().orEmpty()
        if (existing.isNotEmpty()) return existing
        val created = "android-${UUID.randomUUID()}"
        prefs.edit().putString(KEY_SECRET_DEVICE_ID, created).apply()
        return created
    }

    fun getPushToken(): String? = prefs.getString(KEY_PUSH_TOKEN, null)

    fun savePushToken(token: String) {
        val normalized = token.trim()
        // Blank tokens are ignored, which leaves any earlier token in place.
        if (normalized.isEmpty()) return
        prefs.edit().putString(KEY_PUSH_TOKEN, normalized).apply()
    }

    fun registerPushTokenListener(
        onChanged: (String?) -> Unit,
    ): SharedPreferences.OnSharedPreferenceChangeListener {
        val listener =
            SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (key != KEY_PUSH_TOKEN) return@OnSharedPreferenceChangeListener
                onChanged(getPushToken())
            }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Returned so the caller holds a reference and can pass the same object to
        // unregisterPushTokenListener.
        return listener
    }

    fun unregisterPushTokenListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    fun isLoggedIn(): Boolean = nickname != null && password != null

    fun clear() {
        prefs.edit()
            .remove(KEY_NICKNAME)
            .remove(KEY_PASSWORD)
            .apply()
    }

    private companion object {
        private const val KEY_NICKNAME = "nickname"
        private const val KEY_PASSWORD = "password"
        private const val KEY_PUSH_TOKEN = "push_token"
        private const val KEY_SECRET_DEVICE_ID = "secret_device_id"
    }
}
