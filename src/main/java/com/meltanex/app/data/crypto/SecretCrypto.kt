/*
 * Defines the secret-chat crypto contract: availability with a reason, plus suspend calls that
 * publish the own keys, open a per-chat outbound session, and encrypt or decrypt text.
 */
package com.meltanex.app.data.crypto

interface SecretCrypto {
    val isAvailable: Boolean
    val unavailableReason: String?

    suspend fun identityKeyPublic(): String?
    suspend fun preKeyBundleJson(): String
    suspend fun createOutboundSession(
        secretChatId: String,
        peerIdentityKeyPublic: String?,
        peerPreKeyBundleJson: String?,
    ): Boolean
    suspend fun encryptText(secretChatId: String, plaintext: String): String?
    suspend fun decryptText(
        secretChatId: String,
        peerIdentityKeyPublic: String?,
        ciphertext: String,
    ): String?
}
