package io.lanvira.wallet.nativesigner

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.hpke.HPKE
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory

/**
 * Real implementation of [HpkeDecryptionSession] using Bouncy Castle HPKE.
 *
 * This implementation:
 * - Generates a fresh keypair on initialization
 * - Decrypts using HPKE Base mode (RFC 9180) with:
 *   - KEM: 0x0010 (DHKEM_P256_HKDF_SHA256)
 *   - KDF: 0x0001 (HKDF_SHA256)
 *   - AEAD: 0x0003 (CHACHA20_POLY1305)
 *
 * @throws org.bouncycastle.crypto.InvalidCipherTextException if decryption fails
 */
@OptIn(ExperimentalEncodingApi::class)
internal class RealHpkeDecryptionSession : HpkeDecryptionSession {

    /* Empty info and AAD contexts. */
    private companion object {
        /**
         * The sender must use the same empty info and AAD, or open fails.
         */
        val EMPTY_INFO = ByteArray(0)
        val EMPTY_AAD = ByteArray(0)
    }

    // Base mode, DHKEM(P-256, HKDF-SHA256), HKDF-SHA256, ChaCha20-Poly1305
    private val hpke = HPKE(0, 16, 1, 3)
    /**
     * Generated once per instance, so this instance can decrypt only ciphertext encrypted to its
     * own publicKeyBase64.
     */
    private val keypair: AsymmetricCipherKeyPair = hpke.generatePrivateKey()

    /**
     * DER SubjectPublicKeyInfo, then Base64.
     */
    override val publicKeyBase64: String =
        Base64.encode(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(keypair.public).encoded)

    @Throws(InvalidCipherTextException::class)
    override fun decrypt(
        ciphertextBase64: String,
        encapsulatedKeyBase64: String,
    ): String {
        val ciphertext = Base64.decode(ciphertextBase64)
        val enc = Base64.decode(encapsulatedKeyBase64)
        val context = hpke.setupBaseR(enc, keypair, EMPTY_INFO)
        // Throws InvalidCipherTextException when the tag does not verify; the plaintext is read as
        // UTF-8.
        return context.open(EMPTY_AAD, ciphertext).decodeToString()
    }
}
