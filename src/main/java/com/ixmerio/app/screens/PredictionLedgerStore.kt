/*
 * Persists one prediction ledger per user and wallet pair in private shared preferences, stored as
 * JSON under a hashed key. Preview stores use a separate preferences file, and only preview stores
 * can clear a ledger.
 */
package com.ixmerio.app.screens

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

class PredictionLedgerStore(
    context: Context,
    private val preview: Boolean = false,
) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        if (preview) "eleven-prediction-ledger-preview" else "eleven-prediction-ledger",
        Context.MODE_PRIVATE,
    )

    /**
     * The key is the lowercase hex SHA-256 of "userId:walletId", 64 characters long; a blank id
     * throws IllegalArgumentException before hashing.
     */
    private fun key(userId: String, walletId: String): String {
        require(userId.isNotBlank() && walletId.isNotBlank())
        return MessageDigest.getInstance("SHA-256")
            .digest("$userId:$walletId".toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
    }

    /**
     * When no string is stored under the key, load returns an empty ledger.
     */
    fun load(userId: String, walletId: String): PredictionWalletLedger =
        preferences.getString(key(userId, walletId), null)
            ?.let { PredictionWalletLedger.fromJson(it) }
            ?: PredictionWalletLedger.empty()

    /**
     * The commit call writes synchronously and returns false if the write fails.
     */
    fun save(userId: String, walletId: String, ledger: PredictionWalletLedger): Boolean =
        preferences.edit().putString(key(userId, walletId), ledger.toJson()).commit()

    /**
     * Outside preview mode, the && short-circuits to false and leaves the stored ledger in place.
     */
    fun clear(userId: String, walletId: String): Boolean =
        preview && preferences.edit().remove(key(userId, walletId)).commit()
}
