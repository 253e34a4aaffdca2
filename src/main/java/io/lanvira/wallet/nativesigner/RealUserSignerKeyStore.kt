/*
 * Persists one user signer key as JSON under a single string preference. The JSON is encrypted
 * when the encryptor reports availability, and stored as plaintext when it is unavailable or
 * throws. load reverses this: it tries decryption, treats a decrypt failure as plaintext, then
 * parses. An entry that cannot be parsed is cleared, and load returns null.
 */
package io.lanvira.wallet.nativesigner

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import io.lanvira.encryption.DataEncryptor
import io.lanvira.logging.LanviraLogger
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import me.tatarka.inject.annotations.Inject

/**
 * DataStore-backed implementation of [UserSignerKeyStore] using Android Preferences DataStore.
 *
 * Keys are stored in a single JSON string under one preference key, encrypted on disk when possible.
 */
@Inject
internal class RealUserSignerKeyStore(
    dataStoreHolder: UserSignerKeyDataStoreHolder,
    private val dataEncryptor: DataEncryptor,
    private val lanviraLogger: LanviraLogger,
) : UserSignerKeyStore {

    private val dataStore = dataStoreHolder.dataStore
    private val signerKeyPref = stringPreferencesKey(PREF_KEY)
    /**
     * ignoreUnknownKeys lets load parse stored JSON with extra fields instead of failing and
     * wiping the entry.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun save(key: UserSignerKey) {
        val serialized = json.encodeToString(
            PersistedUserSignerKey.serializer(),
            PersistedUserSignerKey(key.privateKeyBase64, key.expiresAtMs),
        )

        // save and load both pass PREF_KEY to the encryptor as the name, so the two calls must
        // stay in step.
        val finalData = if (dataEncryptor.isAvailable) {
            try {
                dataEncryptor.encrypt(PREF_KEY, serialized)
            } catch (e: Exception) {
                lanviraLogger.error("UserSignerKeyStore: Encryption failed, storing plaintext - ${e.message}")
                serialized
            }
        } else {
            lanviraLogger.internal("UserSignerKeyStore: Encryption unavailable, storing plaintext")
            serialized
        }

        dataStore.edit { prefs ->
            prefs[signerKeyPref] = finalData
        }

        lanviraLogger.internal("UserSignerKeyStore: Saved signer key to disk")
    }

    override suspend fun load(): UserSignerKey? {
        val prefs = dataStore.data.first()
        val stored = prefs[signerKeyPref] ?: return null

        // save may have stored plaintext, so a decrypt failure is not fatal; the raw string goes
        // on to JSON parsing.
        val decrypted = if (dataEncryptor.isAvailable) {
            try {
                dataEncryptor.decrypt(PREF_KEY, stored)
            } catch (e: Exception) {
                lanviraLogger.internal("UserSignerKeyStore: Decrypt failed, trying as plaintext - ${e.message}")
                stored
            }
        } else {
            stored
        }

        return try {
            val persisted = json.decodeFromString(PersistedUserSignerKey.serializer(), decrypted)
            UserSignerKey(persisted.privateKeyBase64, persisted.expiresAtMs)
        } catch (e: Exception) {
            lanviraLogger.error("UserSignerKeyStore: Failed to deserialize - ${e.message}")
            // Removing the corrupt entry makes the next load return null at once instead of
            // failing again.
            clear()
            null
        }
    }

    override suspend fun clear() {
        dataStore.edit { prefs ->
            prefs.remove(signerKeyPref)
        }
    }

    private companion object {
        /**
         * Changing this value changes both the preference key and the encryptor name, so keys that
         * are already stored would no longer be found.
         */
        private const val PREF_KEY = "user_signer_key_v1"
    }
}
