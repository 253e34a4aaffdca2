/*
 * Encrypts and decrypts strings with a Tink AEAD primitive that is built once, at construction,
 * from an AES-256-GCM-SIV keyset kept in shared preferences and wrapped by an Android Keystore
 * master key. If that setup fails, the error is logged, isAvailable reports false, and both
 * operations throw DecryptionException. Ciphertext is carried as Base64 text. The key name is
 * bound in as associated data, so a value decrypts only under the same key name it was encrypted
 * with.
 */
package io.lanvira.encryption

import android.content.Context
import com.google.crypto.tink.Aead
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.aead.AesGcmSivKeyManager
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import io.lanvira.di.KmpAppScope
import io.lanvira.logging.LanviraLogger
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import me.tatarka.inject.annotations.Inject

@KmpAppScope
@Inject
public class TinkDataEncryptor(
    context: Context,
    private val lanviraLogger: LanviraLogger
) : DataEncryptor {

    // Null when the keyset or keystore could not be set up; encryption is then unavailable.
    private val aead: Aead? = try {
        // The AEAD key managers must be registered before the keyset is built or read.
        AeadConfig.register()
        val keysetHandle = AndroidKeysetManager.Builder()
            .withSharedPref(context, KEYSET_NAME, PREF_FILE_NAME)
            .withKeyTemplate(AesGcmSivKeyManager.aes256GcmSivTemplate())
            .withMasterKeyUri(MASTER_KEY_URI)
            .build()
            .keysetHandle
        keysetHandle.getPrimitive(Aead::class.java)
    } catch (e: Exception) {
        lanviraLogger.error("TinkDataEncryptor: Failed to initialize - ${e.message}")
        null
    }

    override val isAvailable: Boolean
        get() = aead != null

    @OptIn(ExperimentalEncodingApi::class)
    override fun encrypt(keyName: String, plaintext: String): String {
        val aeadInstance = aead
            ?: throw DecryptionException("Encryption not available")
        val plaintextBytes = plaintext.encodeToByteArray()
        // If decrypt is given a different keyName, authentication fails even when the key is
        // correct.
        val associatedData = keyName.encodeToByteArray()
        val ciphertext = aeadInstance.encrypt(plaintextBytes, associatedData)
        return Base64.encode(ciphertext)
    }

    @OptIn(ExperimentalEncodingApi::class)
    override fun decrypt(keyName: String, ciphertext: String): String {
        val aeadInstance = aead
            ?: throw DecryptionException("Decryption not available")
        // Malformed Base64 or a failed authentication check throws from these calls, not
        // DecryptionException.
        val ciphertextBytes = Base64.decode(ciphertext)
        val associatedData = keyName.encodeToByteArray()
        val plaintext = aeadInstance.decrypt(ciphertextBytes, associatedData)
        return plaintext.decodeToString()
    }

    private companion object {
        const val KEYSET_NAME = "lanvira_data_encryptor_keyset"
        const val PREF_FILE_NAME = "lanvira_tink_keysets"
        const val MASTER_KEY_URI = "android-keystore://lanvira_tink_master_key"
    }
}
