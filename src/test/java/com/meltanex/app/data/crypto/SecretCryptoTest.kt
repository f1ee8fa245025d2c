/*
 * Checks that two crypto instances in one process can open a session and exchange text in both
 * directions. Each instance keeps its own stored state because every preferences file name gets
 * its device name in front. Alice opens an outbound session from Bob's identity key and pre-key
 * bundle, and Bob decrypts with Alice's identity key.
 */
package com.meltanex.app.data.crypto

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecretCryptoTest {
    /** A device of its own: the crypto keeps its account and sessions in this context's preferences. */
    private fun device(name: String): SecretCrypto {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val context = object : ContextWrapper(app) {
            // Lookups through getApplicationContext land back on this wrapper and its prefixed
            // files.
            override fun getApplicationContext(): Context = this
            // For example, a file named keys under device alice becomes alice-keys.
            override fun getSharedPreferences(file: String, mode: Int): SharedPreferences = app.getSharedPreferences("$name-$file", mode)
        }
        return NativeSecretCrypto.createOrUnavailable(context)
    }

    @Test
    fun twoAccountsExchangeMessagesBothWays() = runBlocking {
        val alice = device("alice")
        val bob = device("bob")
        assertTrue(alice.isAvailable)
        val bobIdentity = bob.identityKeyPublic()!!
        val aliceIdentity = alice.identityKeyPublic()!!

        assertTrue(alice.createOutboundSession("chat-1", bobIdentity, bob.preKeyBundleJson()))
        val first = alice.encryptText("chat-1", "hello bob")!!
        assertEquals("hello bob", bob.decryptText("chat-1", aliceIdentity, first))

        // Bob never calls createOutboundSession, so his reply relies on the state left by
        // decrypting Alice's first message.
        val answer = bob.encryptText("chat-1", "hi alice")!!
        assertEquals("hi alice", alice.decryptText("chat-1", bobIdentity, answer))
    }
}
