package io.lanvira.encryption

/**
 * Encrypts values kept on the device. When isAvailable is false, encrypt and decrypt throw and
 * callers store the value as it is.
 */
public interface DataEncryptor {
    val isAvailable: Boolean

    fun encrypt(keyName: String, plaintext: String): String

    fun decrypt(keyName: String, ciphertext: String): String
}
