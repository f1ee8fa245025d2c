/*
 * Sets up an X25519 key agreement for a websocket session and turns its shared secret into a
 * 32-byte session key. The expected call order is: generate an ephemeral key pair, decode the
 * peer's Base64 public key, compute the raw shared secret, then derive the key. The key is derived
 * with HKDF-SHA-256, salted by a SHA-256 hash of a JSON transcript holding the nickname and both
 * session ids. Frame helpers supply random 12-byte nonces and JSON additional-authenticated-data
 * bytes, and both peers must build these byte-for-byte identically.
 */
package com.meltanex.app.data.network

import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID

import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

object OrdinarySessionProtocol {
    const val TRANSPORT_MODE_PLAINTEXT = "plaintext"
    const val TRANSPORT_MODE_ORDINARY_SESSION_V1 = "ordinary_session_v1"

    const val AEAD = "AES-256-GCM"
    const val KEX_ALG = "X25519"
    const val KDF = "HKDF-SHA-256"
    /**
     * 32 bytes equals one HMAC-SHA256 output, so the HKDF expand loop runs exactly once for this
     * length.
     */
    const val SESSION_KEY_BYTES = 32
    const val AES_GCM_AUTH_TAG_BITS = 128
    const val AES_GCM_NONCE_BYTES = 12

    private const val HKDF_INFO_TEXT = "goose-chat ordinary_session_v1 websocket session"

    /**
     * One generator is shared by every nonce request.
     */
    private val secureRandom = SecureRandom()
    private val base64Encoder: Base64.Encoder = Base64.getEncoder()
    private val base64Decoder: Base64.Decoder = Base64.getDecoder()
    private val hkdfInfo = HKDF_INFO_TEXT.toByteArray(Charsets.UTF_8)

    fun generateClientSessionId(): String = UUID.randomUUID().toString()

    /**
     * If the provider rejects the name X25519, generation is retried under XDH.
     */
    fun generateEphemeralKeyPair(): KeyPair = withAlgorithms("X25519", "XDH") { algorithm ->
        KeyPairGenerator.getInstance(algorithm).generateKeyPair()
    }

    fun decodeRemotePublicKey(base64Value: String): PublicKey {
        // Blank or malformed Base64 raises ChannelTransportException with "invalid_public_key".
        // Bytes that decode but are not an X.509 public key instead surface as the security
        // exception from the XDH attempt.
        val keyBytes = decodeBase64(base64Value, "invalid_public_key")
        return withAlgorithms("X25519", "XDH") { algorithm ->
            KeyFactory.getInstance(algorithm).generatePublic(X509EncodedKeySpec(keyBytes))
        }
    }

    fun createSharedSecret(
        privateKey: PrivateKey,
        publicKey: PublicKey
    ): ByteArray = withAlgorithms("X25519", "XDH") { algorithm ->
        val keyAgreement = KeyAgreement.getInstance(algorithm)
        keyAgreement.init(privateKey)
        // A two-party agreement has a single phase, so this is the last phase.
        keyAgreement.doPhase(publicKey, true)
        keyAgreement.generateSecret()
    }

    fun deriveSessionKey(
        nickname: String,
        clientSessionId: String,
        serverSessionId: String,
        sharedSecret: ByteArray
    ): ByteArray {
        // Using the transcript hash as the salt ties the key to these ids. The same shared secret
        // with a different serverSessionId yields a different key.
        val transcriptHash = MessageDigest.getInstance("SHA-256")
            .digest(buildTranscriptBytes(nickname, clientSessionId, serverSessionId))
        return hkdfSha256(sharedSecret, transcriptHash, hkdfInfo, SESSION_KEY_BYTES)
    }

    fun buildTranscriptBytes(
        nickname: String,
        clientSessionId: String,
        serverSessionId: String
    ): ByteArray {
        // The string is assembled literally, so field order and the absence of whitespace stay
        // fixed. JSONObject.quote adds the quotes and escapes the values.
        return """{"version":1,"nickname":${JSONObject.quote(nickname)},"clientSessionId":${JSONObject.quote(clientSessionId)},"serverSessionId":${JSONObject.quote(serverSessionId)},"selectedMode":${JSONObject.quote(TRANSPORT_MODE_ORDINARY_SESSION_V1)}}"""
            .toByteArray(Charsets.UTF_8)
    }

    fun buildFrameAadBytes(
        sessionId: String,
        seq: Long,
        direction: String,
        nickname: String
    ): ByteArray {
        // seq is written as a bare JSON number, for example "seq":7.
        return """{"version":1,"sessionId":${JSONObject.quote(sessionId)},"seq":$seq,"direction":${JSONObject.quote(direction)},"nickname":${JSONObject.quote(nickname)}}"""
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * Each call returns fresh random bytes and keeps no counter.
     */
    fun randomNonce(): ByteArray = ByteArray(AES_GCM_NONCE_BYTES).also(secureRandom::nextBytes)

    fun encodeBase64(bytes: ByteArray): String = base64Encoder.encodeToString(bytes)

    fun decodeBase64(value: String, errorCode: String): ByteArray {
        // Empty and whitespace-only input both map to the caller's errorCode.
        if (value.isBlank()) {
            throw ChannelTransportException(errorCode)
        }
        return try {
            // This uses the basic Base64 alphabet, so URL-safe characters or embedded line breaks
            // fail here.
            base64Decoder.decode(value)
        } catch (e: IllegalArgumentException) {
            throw ChannelTransportException(errorCode)
        }
    }

    // HKDF extract-then-expand with HMAC-SHA256.
    private fun hkdfSha256(
        inputKeyMaterial: ByteArray,
        salt: ByteArray,
        info: ByteArray,
        outputLength: Int
    ): ByteArray {
        val extractMac = Mac.getInstance("HmacSHA256")
        extractMac.init(SecretKeySpec(salt, "HmacSHA256"))
        // The extract step keys HMAC with the salt over the shared secret, producing a 32-byte
        // pseudorandom key.
        val pseudoRandomKey = extractMac.doFinal(inputKeyMaterial)

        val expandMac = Mac.getInstance("HmacSHA256")
        expandMac.init(SecretKeySpec(pseudoRandomKey, "HmacSHA256"))

        val output = ByteArray(outputLength)
        var offset = 0
        var block = ByteArray(0)
        var counter = 1
        // Each block is HMAC(prk, previous block, info, counter byte), with the counter starting
        // at 1. For 32 output bytes: T1 = HMAC(prk, info, 0x01), copyLength = min(32, 32) = 32,
        // and the loop ends.
        while (offset < outputLength) {
            expandMac.reset()
            expandMac.update(block)
            expandMac.update(info)
            expandMac.update(counter.toByte())
            block = expandMac.doFinal()
            val copyLength = minOf(block.size, outputLength - offset)
            block.copyInto(output, offset, 0, copyLength)
            offset += copyLength
            counter += 1
        }
        return output
    }

    // Runs the block with the primary algorithm name, falling back to the second one on a security error.
    private inline fun <T> withAlgorithms(
        primaryAlgorithm: String,
        fallbackAlgorithm: String,
        block: (String) -> T
    ): T {
        var lastError: GeneralSecurityException? = null
        for (algorithm in arrayOf(primaryAlgorithm, fallbackAlgorithm)) {
            try {
                return block(algorithm)
            } catch (error: GeneralSecurityException) {
                lastError = error
            }
        }
        // When both names fail, the fallback's exception is thrown and the primary's is dropped.
        throw lastError ?: IllegalStateException("No security providers available")
    }
}
