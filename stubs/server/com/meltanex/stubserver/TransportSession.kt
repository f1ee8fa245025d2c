// Stand-in for the chat server (stubs/): the server's side of the ordinary_session_v1 transport that
// the client offers after auth, written from the client's protocol with the JDK's X25519,
// HKDF-SHA-256 (HMAC) and AES-256-GCM.
package com.meltanex.stubserver

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** One encrypted channel: built from the client's channel_init, it answers with [channelReady]. */
class TransportSession(private val nickname: String, channelInit: JSONObject) {
    val serverSessionId = "srv-" + UUID.randomUUID()
    val channelReady: JSONObject
    private val key: ByteArray
    private var sentSeq = 0L
    private var receivedSeq = 0L

    init {
        val pair = KeyPairGenerator.getInstance("X25519", JDK_EC).generateKeyPair()
        val clientKey = KeyFactory.getInstance("X25519", JDK_EC)
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(channelInit.getString("clientEphemeralPub"))))
        val agreement = KeyAgreement.getInstance("X25519", JDK_EC).apply { init(pair.private); doPhase(clientKey, true) }
        val transcript = """{"version":1,"nickname":${JSONObject.quote(nickname)},"clientSessionId":${JSONObject.quote(channelInit.getString("clientSessionId"))},"serverSessionId":${JSONObject.quote(serverSessionId)},"selectedMode":"ordinary_session_v1"}"""
        val salt = MessageDigest.getInstance("SHA-256").digest(transcript.toByteArray())
        val prk = hmac(salt, agreement.generateSecret())
        key = hmac(prk, "goose-chat ordinary_session_v1 websocket session".toByteArray() + 1.toByte())
        channelReady = JSONObject()
            .put("type", "channel_ready")
            .put("handshakeStatus", "ok")
            .put("serverSessionId", serverSessionId)
            .put("kexAlg", "X25519")
            .put("kdf", "HKDF-SHA-256")
            .put("aead", "AES-256-GCM")
            .put("serverEphemeralPub", Base64.getEncoder().encodeToString(pair.public.encoded))
    }

    /** Decrypts a client frame; throws on another session, a sequence gap or a failed tag. */
    @Synchronized
    fun open(frame: JSONObject): JSONObject {
        require(frame.optString("sessionId") == serverSessionId) { "invalid_session" }
        val seq = frame.optLong("seq")
        require(seq == receivedSeq + 1) { "invalid_seq" }
        val plain = aes(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(frame.getString("nonce")), aad(seq, "c2s"), Base64.getDecoder().decode(frame.getString("ciphertext")))
        receivedSeq = seq
        return JSONObject(String(plain))
    }

    /** Encrypts a payload as the next server frame. */
    @Synchronized
    fun seal(payload: JSONObject, seq: Long = ++sentSeq): JSONObject {
        val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
        return JSONObject()
            .put("type", "encrypted_frame")
            .put("sessionId", serverSessionId)
            .put("seq", seq)
            .put("nonce", Base64.getEncoder().encodeToString(nonce))
            .put("ciphertext", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, nonce, aad(seq, "s2c"), payload.toString().toByteArray())))
    }

    private fun aad(seq: Long, direction: String) =
        """{"version":1,"sessionId":${JSONObject.quote(serverSessionId)},"seq":$seq,"direction":"$direction","nickname":${JSONObject.quote(nickname)}}""".toByteArray()

    private fun aes(mode: Int, nonce: ByteArray, aad: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
            doFinal(data)
        }

    private companion object {
        // The JDK's own provider, whatever else a test host has installed ahead of it.
        const val JDK_EC = "SunEC"
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }
}
