// Stand-in (stubs/) for the native secret-chat crypto library and its uniffi bindings, which can't
// be had here: the same top-level functions, doing the work with the JDK. An account is an X25519
// identity key pair; both peers of a chat derive one AES-256-GCM session key from their identity
// keys (HKDF-SHA-256), so it does not matter which side creates its session first. Every function
// answers with the JSON text that NativeSecretCrypto reads: {"ok":true,...} or {"ok":false,"error":...}.
package com.meltanex.app.nativecrypto

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

private const val SESSION_INFO = "meltanex secret chat v1"

/** Throws when the platform has no X25519, as a missing native library would. */
fun uniffiEnsureInitialized() {
    KeyAgreement.getInstance("X25519")
}

fun gooseCreateAccount(pickleKey: String): String = answer {
    val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
    put("accountPickle", JSONObject().put("priv", pair.private.encoded.b64()).put("pub", pair.public.encoded.b64()).toString())
}

fun gooseIdentityKeyPublic(accountPickle: String, pickleKey: String): String = answer {
    put("identityKeyPublic", Account(accountPickle).publicKey)
}

fun goosePrepareAccountForRegistration(accountPickle: String, pickleKey: String): String = answer {
    put("preKeyBundleJson", JSONObject().put("v", 1).put("identityKey", Account(accountPickle).publicKey).toString())
}

fun gooseCreateOutboundSession(
    accountPickle: String,
    pickleKey: String,
    peerIdentityKey: String,
    peerPreKeyBundleJson: String,
): String = answer {
    // The bundle must be the one the peer published for this identity.
    require(JSONObject(peerPreKeyBundleJson).optString("identityKey") == peerIdentityKey) { "bundle_mismatch" }
    put("sessionPickle", Account(accountPickle).sessionWith(peerIdentityKey).toString())
}

fun gooseEncrypt(sessionPickle: String, pickleKey: String, plaintext: String): String = answer {
    val session = JSONObject(sessionPickle)
    val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
    val sealed = aesGcm(Cipher.ENCRYPT_MODE, session.getString("k").unb64(), nonce, session.getString("self"), plaintext.toByteArray())
    val envelope = JSONObject().put("v", 1).put("from", session.getString("self")).put("n", nonce.b64()).put("c", sealed.b64())
    put("sessionPickle", sessionPickle)
    put("ciphertext", envelope.toString().toByteArray().b64())
}

fun gooseDecrypt(session: String, pickleKey: String, ciphertext: String): String = answer {
    put("sessionPickle", session)
    put("plaintext", open(JSONObject(session), ciphertext))
}

fun gooseCreateInboundSessionFromMessage(
    accountPickle: String,
    pickleKey: String,
    peerIdentityKey: String,
    ciphertext: String,
): String = answer {
    val session = Account(accountPickle).sessionWith(peerIdentityKey)
    put("plaintext", open(session, ciphertext))
    put("accountPickle", accountPickle)
    put("sessionPickle", session.toString())
}

private class Account(pickle: String) {
    private val json = JSONObject(pickle)
    val publicKey: String = json.getString("pub")

    /** {"k": session key, "self": own identity, "peer": peer identity}, alike on both sides. */
    fun sessionWith(peerIdentityKey: String): JSONObject {
        val ownKey = KeyFactory.getInstance("X25519").generatePrivate(PKCS8EncodedKeySpec(json.getString("priv").unb64()))
        val peer = KeyFactory.getInstance("X25519").generatePublic(X509EncodedKeySpec(peerIdentityKey.unb64()))
        val shared = KeyAgreement.getInstance("X25519").run { init(ownKey); doPhase(peer, true); generateSecret() }
        val salt = MessageDigest.getInstance("SHA-256").digest(listOf(publicKey, peerIdentityKey).sorted().joinToString("|").toByteArray())
        val key = hmac(hmac(salt, shared), SESSION_INFO.toByteArray() + 1.toByte())
        return JSONObject().put("k", key.b64()).put("self", publicKey).put("peer", peerIdentityKey)
    }
}

/** Opens a message the session's peer sealed; a wrong key or a changed byte fails the GCM tag. */
private fun open(session: JSONObject, ciphertext: String): String {
    val envelope = JSONObject(String(ciphertext.unb64()))
    require(envelope.getString("from") == session.getString("peer")) { "unknown_sender" }
    val plain = aesGcm(Cipher.DECRYPT_MODE, session.getString("k").unb64(), envelope.getString("n").unb64(), envelope.getString("from"), envelope.getString("c").unb64())
    return String(plain)
}

private fun aesGcm(mode: Int, key: ByteArray, nonce: ByteArray, sender: String, data: ByteArray): ByteArray =
    Cipher.getInstance("AES/GCM/NoPadding").run {
        init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        updateAAD(sender.toByteArray())
        doFinal(data)
    }

private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
    Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

private fun answer(fill: JSONObject.() -> Unit): String = try {
    JSONObject().put("ok", true).apply(fill).toString()
} catch (error: Exception) {
    JSONObject().put("ok", false).put("error", error.message ?: error.javaClass.simpleName).toString()
}

private fun ByteArray.b64(): String = Base64.getEncoder().encodeToString(this)

private fun String.unb64(): ByteArray = Base64.getDecoder().decode(this)
