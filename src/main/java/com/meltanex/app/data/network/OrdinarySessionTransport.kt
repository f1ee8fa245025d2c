/*
 * Runs a client-side encrypted JSON channel. buildChannelInit makes an ephemeral key pair and
 * records a pending handshake. completeHandshake checks the server's channel_ready, combines that
 * private key with the server's public key and derives a session key. encrypt and decrypt then
 * wrap and unwrap AES-GCM frames. Calls must follow that order: encrypt and decrypt throw until a
 * session exists, and starting a new handshake drops the current one. Each frame's AAD binds
 * session id, sequence number, direction and nickname, so a frame verifies only for its own
 * session, position and direction.
 */
package com.meltanex.app.data.network

import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.PrivateKey
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

class OrdinarySessionTransport(private val nickname: String) {
    private var activeSession: Session? = null
    private var pendingHandshake: PendingHandshake? = null

    /**
     * True only after completeHandshake succeeds; buildChannelInit and reset both clear it.
     */
    val isReady: Boolean get() = activeSession != null

    fun reset() {
        pendingHandshake = null
        // Zeroes the key bytes before dropping the session so they do not stay in the array; the
        // pending private key is only dereferenced.
        activeSession?.sessionKey?.fill(0)
        activeSession = null
    }

    fun buildChannelInit(): JSONObject {
        val keyPair = OrdinarySessionProtocol.generateEphemeralKeyPair()
        val clientSessionId = OrdinarySessionProtocol.generateClientSessionId()
        pendingHandshake = PendingHandshake(clientSessionId, keyPair.private)
        // A new handshake discards any live session, so isReady stays false until the matching
        // channel_ready is processed.
        activeSession = null
        return JSONObject()
            .put("type", "channel_init")
            .put("clientSessionId", clientSessionId)
            .put("clientEphemeralPub", OrdinarySessionProtocol.encodeBase64(keyPair.public.encoded))
            .put("kexAlg", OrdinarySessionProtocol.KEX_ALG)
            .put("kdf", OrdinarySessionProtocol.KDF)
            .put("aead", OrdinarySessionProtocol.AEAD)
    }

    fun completeHandshake(channelReady: JSONObject) {
        // Pending state is cleared only at the end on success, so after a rejected reply the same
        // key pair can still complete the handshake.
        val pending = pendingHandshake ?: throw ChannelTransportException("handshake_not_started")
        val serverSessionId = channelReady.optString("serverSessionId").trim()
        // optString yields an empty string for missing keys, so absent fields fail these checks
        // instead of throwing JSONException.
        if (channelReady.optString("handshakeStatus") != "ok" || serverSessionId.isEmpty()) {
            throw ChannelTransportException("invalid_channel_ready")
        }
        // The server must echo exactly the algorithms offered in channel_init; there is no
        // negotiation.
        if (channelReady.optString("kexAlg") != OrdinarySessionProtocol.KEX_ALG || channelReady.optString("kdf") != OrdinarySessionProtocol.KDF || channelReady.optString("aead") != OrdinarySessionProtocol.AEAD) {
            throw ChannelTransportException("unsupported_algorithms")
        }
        val serverPublic = try {
            OrdinarySessionProtocol.decodeRemotePublicKey(channelReady.optString("serverEphemeralPub"))
        } catch (_: ChannelTransportException) {
            throw ChannelTransportException("invalid_server_public_key")
        }
        val sharedSecret = OrdinarySessionProtocol.createSharedSecret(pending.privateKey, serverPublic)
        // The key depends on the nickname and on both sides' session ids as well as the shared
        // secret.
        val sessionKey = OrdinarySessionProtocol.deriveSessionKey(nickname, pending.clientSessionId, serverSessionId, sharedSecret)
        activeSession = Session(serverSessionId, sessionKey)
        pendingHandshake = null
    }

    fun encrypt(payload: JSONObject): JSONObject {
        val session = activeSession ?: throw ChannelTransportException("handshake_required")
        val nonce = OrdinarySessionProtocol.randomNonce()
        val plaintext = payload.toString().toByteArray(StandardCharsets.UTF_8)
        // The AAD uses the same sequence number that goes out in "seq", starting at 1.
        val aad = OrdinarySessionProtocol.buildFrameAadBytes(session.serverSessionId, session.nextSendSeq, "c2s", nickname)
        val ciphertext = aesGcm(Cipher.ENCRYPT_MODE, session.sessionKey, nonce, aad, plaintext)
        // nextSendSeq advances only after the frame is built, so if aesGcm throws the number is
        // not consumed.
        return JSONObject()
            .put("type", "encrypted_frame")
            .put("sessionId", session.serverSessionId)
            .put("seq", session.nextSendSeq)
            .put("nonce", OrdinarySessionProtocol.encodeBase64(nonce))
            .put("ciphertext", OrdinarySessionProtocol.encodeBase64(ciphertext))
            .also { session.nextSendSeq += 1 }
    }

    fun decrypt(frame: JSONObject): JSONObject {
        val session = activeSession ?: throw ChannelTransportException("handshake_required")
        if (frame.optString("sessionId") != session.serverSessionId) throw ChannelTransportException("invalid_session")
        // A missing seq reads as 0 and is rejected; after lastRecvSeq 4, only seq 5 passes.
        val seq = frame.optLong("seq")
        // Frames must arrive strictly in order, one after the last accepted one
        if (seq <= 0 || seq != session.lastRecvSeq + 1) throw ChannelTransportException("invalid_seq")
        val nonce = OrdinarySessionProtocol.decodeBase64(frame.optString("nonce"), "invalid_nonce")
        if (nonce.size != OrdinarySessionProtocol.AES_GCM_NONCE_BYTES) throw ChannelTransportException("invalid_nonce")
        val ciphertext = OrdinarySessionProtocol.decodeBase64(frame.optString("ciphertext"), "invalid_ciphertext")
        // Must hold more than the 16-byte GCM tag
        if (ciphertext.size <= 16) throw ChannelTransportException("invalid_ciphertext")
        // Labelled "s2c", so a client's own "c2s" frame echoed back fails authentication.
        val aad = OrdinarySessionProtocol.buildFrameAadBytes(session.serverSessionId, seq, "s2c", nickname)
        val plaintext = try {
            aesGcm(Cipher.DECRYPT_MODE, session.sessionKey, nonce, aad, ciphertext)
        } catch (_: GeneralSecurityException) {
            throw ChannelTransportException("decrypt_failed")
        }
        val inner = runCatching { JSONObject(String(plaintext, StandardCharsets.UTF_8)) }.getOrElse {
            throw ChannelTransportException("invalid_inner_json")
        }
        if (inner.optString("type").isEmpty()) throw ChannelTransportException("invalid_inner_payload")
        // Advances only after tag and inner checks pass, so a rejected frame does not consume its
        // sequence number.
        session.lastRecvSeq = seq
        return inner
    }

    /**
     * A fresh Cipher per call; in decrypt mode a tag mismatch throws AEADBadTagException, a
     * GeneralSecurityException.
     */
    private fun aesGcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(OrdinarySessionProtocol.AES_GCM_AUTH_TAG_BITS, nonce))
        cipher.updateAAD(aad)
        return cipher.doFinal(data)
    }

    private data class PendingHandshake(val clientSessionId: String, val privateKey: PrivateKey)

    /**
     * Starting lastRecvSeq at 0 means the first accepted incoming frame must carry seq 1.
     */
    private data class Session(
        val serverSessionId: String,
        val sessionKey: ByteArray,
        var nextSendSeq: Long = 1,
        var lastRecvSeq: Long = 0
    )
}
