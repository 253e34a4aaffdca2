// Part of the sign-in stand-in (LanviraAuth): the checks of wallet signatures that Sign-In with
// Ethereum and with Solana rest on (EIP-191 personal_sign with secp256k1, Ed25519), and of passkey
// assertions (ECDSA P-256), as the real service makes them.
package eleven.stubs

import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.bouncycastle.crypto.digests.KeccakDigest
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.math.ec.ECAlgorithms

object LanviraSignatures {
    private val secp256k1 = CustomNamedCurves.getByName("secp256k1")

    fun keccak256(bytes: ByteArray): ByteArray =
        KeccakDigest(256).run {
            update(bytes, 0, bytes.size)
            ByteArray(32).also { doFinal(it, 0) }
        }

    /**
     * The address that signed [message] with personal_sign (a 65-byte r‖s‖v hex signature), or null.
     */
    fun ethereumSigner(message: String, signatureHex: String): String? {
        val signature = runCatching { hex(signatureHex.removePrefix("0x")) }.getOrNull() ?: return null
        if (signature.size != 65) return null
        val body = message.toByteArray()
        val hash = keccak256("\u0019Ethereum Signed Message:\n${body.size}".toByteArray() + body)
        val r = BigInteger(1, signature.copyOfRange(0, 32))
        val s = BigInteger(1, signature.copyOfRange(32, 64))
        val recoveryId = (signature[64].toInt() and 0xff).let { if (it >= 27) it - 27 else it }
        if (recoveryId !in 0..1 || r.signum() == 0 || r >= secp256k1.n) return null
        val point = runCatching {
            secp256k1.curve.decodePoint(byteArrayOf((2 + recoveryId).toByte()) + r.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it })
        }.getOrNull() ?: return null
        val n = secp256k1.n
        val rInverse = r.modInverse(n)
        val key = ECAlgorithms.sumOfTwoMultiplies(secp256k1.g, BigInteger(1, hash).negate().mod(n).multiply(rInverse).mod(n), point, s.multiply(rInverse).mod(n))
        val encoded = key.normalize().getEncoded(false)
        return "0x" + keccak256(encoded.copyOfRange(1, encoded.size)).takeLast(20).joinToString("") { "%02x".format(it) }
    }

    /**
     * Whether [signatureBase64] is [address]'s (a base58 Ed25519 public key) signature of [message].
     */
    fun solanaSigned(message: String, signatureBase64: String, address: String): Boolean {
        val key = runCatching { Ed25519PublicKeyParameters(base58(address), 0) }.getOrNull() ?: return false
        val signature = runCatching { java.util.Base64.getDecoder().decode(signatureBase64) }.getOrNull() ?: return false
        return Ed25519Signer().run {
            init(false, key)
            val body = message.toByteArray()
            update(body, 0, body.size)
            verifySignature(signature)
        }
    }

    /**
     * A passkey assertion: ECDSA P-256 over authenticatorData ‖ SHA-256(clientDataJSON), with the
     * credential's X.509 public key.
     */
    fun passkeySigned(publicKey: ByteArray, signedData: ByteArray, signature: ByteArray): Boolean =
        runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicKey)))
                update(signedData)
                verify(signature)
            }
        }.getOrDefault(false)

    private fun hex(text: String): ByteArray = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    fun base58(text: String): ByteArray {
        var value = BigInteger.ZERO
        for (char in text) value = value.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(ALPHABET.indexOf(char).also { require(it >= 0) }.toLong()))
        val bytes = value.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
        return ByteArray(text.takeWhile { it == '1' }.length) + bytes
    }
}
