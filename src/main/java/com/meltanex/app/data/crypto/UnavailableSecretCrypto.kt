/*
 * Fallback used when native crypto cannot start: it reports itself unavailable with a reason, and
 * every call returns null, false or an empty bundle.
 */
package com.meltanex.app.data.crypto

/**
 * createOrUnavailable passes a reason that includes the failure detail; this default applies
 * otherwise.
 */
class UnavailableSecretCrypto(
    override val unavailableReason: String = "Secret chats require the vodozemac Android native library.",
) : SecretCrypto {
    override val isAvailable: Boolean = false

    override suspend fun identityKeyPublic(): String? = null
    /**
     * "{}" matches what NativeSecretCrypto returns on failure, so callers handle one empty-bundle
     * shape.
     */
    override suspend fun preKeyBundleJson(): String = "{}"
    override suspend fun createOutboundSession(
        secretChatId: String,
        peerIdentityKeyPublic: String?,
        peerPreKeyBundleJson: String?,
    ): Boolean = false
    override suspend fun encryptText(secretChatId: String, plaintext: String): String? = null
    override suspend fun decryptText(
        secretChatId: String,
        peerIdentityKeyPublic: String?,
        ciphertext: String,
    ): String? = null
}
