/*
 * Gives a test peer a secret-chat device whose crypto state is kept in preferences files prefixed
 * with its name, apart from the app's own. Building it registers the device with the server and
 * blocks until the peer records a successful device result. Encrypting opens a session from the
 * chat's peer keys each time, and decrypting uses the peer's identity key.
 */
package com.meltanex.app.testing

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import com.meltanex.app.data.crypto.NativeSecretCrypto
import com.meltanex.app.data.crypto.SecretCrypto
import com.meltanex.app.data.network.SecretChatInfo
import kotlinx.coroutines.runBlocking

/** A peer with a secret-chat device of its own: its own crypto store beside the app's. */
class SecretPeer(val peer: Peer, name: String) {
    /**
     * The device id registered with the server, distinct for each name.
     */
    val deviceId = "device-$name"
    val crypto: SecretCrypto = ApplicationProvider.getApplicationContext<Context>().let { app ->
        NativeSecretCrypto.createOrUnavailable(object : ContextWrapper(app) {
            override fun getApplicationContext(): Context = this
            override fun getSharedPreferences(file: String, mode: Int): SharedPreferences = app.getSharedPreferences("$name-$file", mode)
        })
    }

    init {
        // Publishes the identity key and pre-key bundle so that others can open sessions to this
        // device.
        runBlocking { peer.client.registerSecretDevice(deviceId, crypto.identityKeyPublic()!!, crypto.preKeyBundleJson()) }
        check(peer.await("device")[0] == "success")
    }

    fun encrypt(chat: SecretChatInfo, text: String): String = runBlocking {
        // The check fails the test if the crypto refuses to set up the session.
        check(crypto.createOutboundSession(chat.secretChatId, chat.peerIdentityKeyPublic, chat.peerPreKeyBundleJson))
        crypto.encryptText(chat.secretChatId, text)!!
    }

    fun decrypt(chat: SecretChatInfo, ciphertext: String): String? = runBlocking {
        crypto.decryptText(chat.secretChatId, chat.peerIdentityKeyPublic, ciphertext)
    }
}
