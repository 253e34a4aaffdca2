package com.ixmerio.app.wallet

import java.math.BigInteger

private const val BASE58_ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
private val FIFTY_EIGHT = BigInteger.valueOf(58)

/**
 * The address when it is the base58 spelling of a 32-byte Solana public key, else null. Base58
 * spells each byte string one way only, so an address that decodes is already canonical.
 */
fun canonicalSolanaPublicKey(value: String): String? = value.takeIf { base58Length(it) == 32 }

fun isSolanaPublicKey(value: String): Boolean = canonicalSolanaPublicKey(value) != null

/** A transaction signature: the base58 spelling of 64 bytes. */
fun isCanonicalSolanaSignature(value: String): Boolean = base58Length(value) == 64

private fun base58Length(value: String): Int? {
    if (value.isEmpty()) return null
    var number = BigInteger.ZERO
    for (char in value) {
        val digit = BASE58_ALPHABET.indexOf(char).takeIf { it >= 0 } ?: return null
        number = number.multiply(FIFTY_EIGHT).add(BigInteger.valueOf(digit.toLong()))
    }
    // Each leading '1' stands for one zero byte; the number holds the rest.
    val leadingZeros = value.takeWhile { it == '1' }.length
    return leadingZeros + if (number.signum() == 0) 0 else (number.bitLength() + 7) / 8
}
