/*
 * Keeps end-to-end encryption state for secret chats and passes it through native crypto calls.
 * The state is an account pickle, a random pickle key and one session pickle per chat, all stored
 * in private SharedPreferences. Each public method runs its work through withNative, which moves
 * it to Dispatchers.Default and turns any thrown error into null. Every native call returns a JSON
 * string that nativeResult checks for an "ok" flag. Whenever a result carries an updated account
 * or session pickle, that pickle is written back, so the next call starts from the newest state.
 */
package com.meltanex.app.data.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.meltanex.app.nativecrypto.gooseCreateAccount
import com.meltanex.app.nativecrypto.gooseCreateInboundSessionFromMessage
import com.meltanex.app.nativecrypto.gooseCreateOutboundSession
import com.meltanex.app.nativecrypto.gooseDecrypt
import com.meltanex.app.nativecrypto.gooseEncrypt
import com.meltanex.app.nativecrypto.gooseIdentityKeyPublic
import com.meltanex.app.nativecrypto.goosePrepareAccountForRegistration
import com.meltanex.app.nativecrypto.uniffiEnsureInitialized
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NativeSecretCrypto private constructor(context: Context) : SecretCrypto {
    /**
     * Only the application context is held, so the preferences do not keep the caller's context
     * alive.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Always true here, because createOrUnavailable returns UnavailableSecretCrypto when native
     * setup fails.
     */
    override val isAvailable: Boolean = true
    override val unavailableReason: String? = null

    /**
     * Uses the stored account, creating one first if none exists; a blank key field or any native
     * error gives null.
     */
    override suspend fun identityKeyPublic(): String? = withNative {
        nativeResult(gooseIdentityKeyPublic(getOrCreateAccountPickle(), pickleKey()))
            .optString("identityKeyPublic")
            .takeIf(String::isNotBlank)
    }

    /**
     * withNative yields null on any error, so the outer "{}" covers a failure as well as a missing
     * bundle field.
     */
    override suspend fun preKeyBundleJson(): String {
        return withNative {
            val result = nativeResult(
                goosePrepareAccountForRegistration(
                    accountPickle = getOrCreateAccountPickle(),
                    pickleKey = pickleKey(),
                )
            )
            // Preparing for registration can return changed account state, which is saved before
            // the bundle is returned.
            val nextPickle = result.optString("accountPickle").takeIf(String::isNotBlank)
            if (nextPickle != null) saveAccountPickle(nextPickle)
            result.optString("preKeyBundleJson").takeIf(String::isNotBlank) ?: "{}"
        } ?: "{}"
    }

    override suspend fun createOutboundSession(
        secretChatId: String,
        peerIdentityKeyPublic: String?,
        peerPreKeyBundleJson: String?,
    ): Boolean = withNative {
        // The id is trimmed here and again in sessionKey, so " a " and "a" share one stored
        // session.
        val chatId = secretChatId.trim()
        val identity = peerIdentityKeyPublic.orEmpty().trim()
        val bundle = peerPreKeyBundleJson.orEmpty().trim()
        if (chatId.isEmpty() || identity.isEmpty() || bundle.isEmpty()) return@withNative false
        // A stored session is reused, and the given bundle is then ignored.
        if (sessionPickle(chatId).isNotBlank()) return@withNative true
        val session = nativeResult(
            gooseCreateOutboundSession(
                accountPickle = getOrCreateAccountPickle(),
                pickleKey = pickleKey(),
                peerIdentityKey = identity,
                peerPreKeyBundleJson = bundle,
            )
        ).optString("sessionPickle").takeIf(String::isNotBlank)
        if (session != null) saveSessionPickle(chatId, session)
        // Reads the store back after saving; apply() updates the in-memory preferences at once, so
        // this reports whether a session is now stored.
        sessionPickle(chatId).isNotBlank()
    } ?: false

    override suspend fun encryptText(secretChatId: String, plaintext: String): String? = withNative {
        val chatId = secretChatId.trim()
        val session = sessionPickle(chatId)
        // Without a stored session, createOutboundSession or an inbound message must come first.
        if (chatId.isEmpty() || session.isBlank() || plaintext.isEmpty()) return@withNative null
        val result = nativeResult(
            gooseEncrypt(
                sessionPickle = session,
                pickleKey = pickleKey(),
                plaintext = plaintext,
            )
        )
        // A blank returned session pickle leaves the old one stored.
        result.optString("sessionPickle").takeIf(String::isNotBlank)?.let { saveSessionPickle(chatId, it) }
        result.optString("ciphertext").takeIf(String::isNotBlank)
    }

    override suspend fun decryptText(
        secretChatId: String,
        peerIdentityKeyPublic: String?,
        ciphertext: String,
    ): String? = withNative {
        val chatId = secretChatId.trim()
        val peerIdentity = peerIdentityKeyPublic.orEmpty().trim()
        val session = sessionPickle(chatId)
        if (chatId.isEmpty() || ciphertext.isBlank()) return@withNative null

        // The stored session is tried first; if decryption throws, an inbound session is built
        // from the message. With no stored session and a blank peer identity, both paths give null
        // and the call returns null.
        val result = if (session.isNotBlank()) {
            runCatching {
                nativeResult(gooseDecrypt(session, pickleKey(), ciphertext))
            }.getOrNull()
                ?: createInboundSessionFromMessage(peerIdentity, ciphertext)
        } else {
            createInboundSessionFromMessage(peerIdentity, ciphertext)
        } ?: return@withNative null

        // Saves the session pickle from whichever path succeeded.
        result.optString("sessionPickle").takeIf(String::isNotBlank)?.let { saveSessionPickle(chatId, it) }
        result.optString("plaintext").takeIf(String::isNotBlank)
    }

    /**
     * Inbound creation changes the account, so its returned account pickle is saved here, while
     * decryptText saves the session pickle. Errors become null so the caller can return null.
     */
    private fun createInboundSessionFromMessage(
        peerIdentityKeyPublic: String,
        ciphertext: String,
    ): JSONObject? {
        if (peerIdentityKeyPublic.isEmpty()) return null
        return runCatching {
            nativeResult(
                gooseCreateInboundSessionFromMessage(
                    accountPickle = getOrCreateAccountPickle(),
                    pickleKey = pickleKey(),
                    peerIdentityKey = peerIdentityKeyPublic,
                    ciphertext = ciphertext,
                )
            ).also { result ->
                result.optString("accountPickle").takeIf(String::isNotBlank)?.let(::saveAccountPickle)
            }
        }.getOrNull()
    }

    /**
     * Catches everything thrown in block, including the IllegalStateException raised by
     * nativeResult and error().
     */
    private suspend fun <T> withNative(block: () -> T): T? = withContext(Dispatchers.Default) {
        runCatching { block() }.getOrNull()
    }

    /**
     * pickleKey() runs before gooseCreateAccount, so the key exists and is stored before anything
     * is pickled with it.
     */
    private fun getOrCreateAccountPickle(): String {
        prefs.getString(KEY_ACCOUNT_PICKLE, null)?.trim().orEmpty().takeIf(String::isNotEmpty)?.let {
            return it
        }
        val created = nativeResult(gooseCreateAccount(pickleKey()))
            .optString("accountPickle")
            .takeIf(String::isNotBlank)
            ?: error("Native crypto did not create an account")
        saveAccountPickle(created)
        return created
    }

    private fun saveAccountPickle(accountPickle: String) {
        prefs.edit().putString(KEY_ACCOUNT_PICKLE, accountPickle).apply()
    }

    /**
     * 32 random bytes encode without line breaks to a 44-character Base64 string, ending in one
     * '=' pad, which is saved and reused on later calls.
     */
    private fun pickleKey(): String {
        prefs.getString(KEY_PICKLE_KEY, null)?.trim().orEmpty().takeIf(String::isNotEmpty)?.let {
            return it
        }
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.NO_WRAP).also { key ->
            prefs.edit().putString(KEY_PICKLE_KEY, key).apply()
        }
    }

    /**
     * A missing or blank entry gives "", which callers treat as no session.
     */
    private fun sessionPickle(secretChatId: String): String {
        return prefs.getString(sessionKey(secretChatId), null)?.trim().orEmpty()
    }

    private fun saveSessionPickle(secretChatId: String, sessionPickle: String) {
        prefs.edit().putString(sessionKey(secretChatId), sessionPickle).apply()
    }

    /**
     * For example, chat id " abc " maps to the key "session_pickle_abc".
     */
    private fun sessionKey(secretChatId: String): String {
        return KEY_SESSION_PREFIX + secretChatId.trim()
    }

    /**
     * Text that is not JSON makes JSONObject throw. A missing or false "ok" throws with the native
     * "error" text, or a default message when that text is blank.
     */
    private fun nativeResult(raw: String): JSONObject {
        val result = JSONObject(raw)
        if (!result.optBoolean("ok", false)) {
            error(result.optString("error").ifBlank { "Native crypto error" })
        }
        return result
    }

    companion object {
        private const val PREFS_NAME = "secret_crypto"
        private const val KEY_ACCOUNT_PICKLE = "account_pickle"
        private const val KEY_PICKLE_KEY = "pickle_key"
        private const val KEY_SESSION_PREFIX = "session_pickle_"

        /**
         * Native initialization runs before the constructor, and a throw from either step yields
         * UnavailableSecretCrypto. Its reason ends with the error message, or with the exception's
         * class name when there is no message.
         */
        fun createOrUnavailable(context: Context): SecretCrypto {
            return runCatching {
                uniffiEnsureInitialized()
                NativeSecretCrypto(context)
            }.getOrElse { error ->
                UnavailableSecretCrypto(
                    "Secret chats require the vodozemac Android native library: ${error.message ?: error.javaClass.simpleName}"
                )
            }
        }
    }
}
