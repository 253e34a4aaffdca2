/*
 * Stores verified purchase receipts as a JSON array string in private SharedPreferences, one entry
 * per user and wallet pair. save turns a verified status into a receipt, puts it ahead of the
 * receipts load returns for the same key, and commits synchronously. load parses that array and
 * validates it strictly. Both paths go through key, so a bad user id or a non-canonical wallet
 * reads as empty or fails to save, and storage is never touched.
 */
package com.ixmerio.app.communitybuy

import android.content.Context
import android.content.SharedPreferences
import com.ixmerio.app.wallet.canonicalSolanaPublicKey
import java.math.BigInteger
import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Account-scoped receipts of verified community purchases, keyed by user and
 * wallet address.
 */
internal class CommunityPurchasedTokenStore(context: Context) {
    /**
     * Using applicationContext keeps the store from holding an Activity, and because the file name
     * is fixed, all instances share the same data.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        "eleven-community-purchases-mainnet-v1", Context.MODE_PRIVATE
    )

    fun load(userId: String, walletAddress: String): List<CommunityPurchasedToken> {
        val key = key(userId, walletAddress) ?: return emptyList()
        val encoded = preferences.getString(key, null) ?: return emptyList()
        // Any parse error, missing or extra field, non-mainnet record or failed receipt check
        // discards the whole list, not just the bad entry. An array longer than MAX_TOKENS is also
        // read as empty.
        return runCatching {
            val array = JSONArray(encoded)
            if (array.length() > MAX_TOKENS) return@runCatching emptyList()
            // distinctBy keeps the first record for each mint, and after save that record is the
            // newest one.
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                check(item.keys().asSequence().toSet() == setOf(
                    "network", "mintAddress", "poolAddress", "transactionId",
                    "verifiedAt", "balance"
                ) && item.getString("network") == "SOLANA_MAINNET") {
                    "Invalid purchased token record"
                }
                CommunityPurchasedToken(
                    mintAddress = item.getString("mintAddress"),
                    poolAddress = item.getString("poolAddress"),
                    transactionId = item.getString("transactionId"),
                    verifiedAt = Instant.parse(item.getString("verifiedAt")),
                    lastVerifiedTokenBalanceRaw = BigInteger(item.getString("balance"))
                )
            }.distinctBy { it.mintAddress }
        }.getOrDefault(emptyList())
    }

    /** Returns false when no durable, account-isolated commit could be made. */
    @Throws(JSONException::class)
    fun save(userId: String, status: CommunityBuyStatus): Boolean {
        if (!status.isVerifiedPurchase) return false
        val key = key(userId, status.walletAddress) ?: return false
        // A missing transaction id, or any field rejected by the receipt's init, is caught here
        // and reported as false. A missing balance is stored as zero.
        val receipt = runCatching {
            CommunityPurchasedToken(
                mintAddress = status.mintAddress,
                poolAddress = status.poolAddress,
                transactionId = requireNotNull(status.transactionId),
                verifiedAt = status.observedAt,
                lastVerifiedTokenBalanceRaw = status.walletTokenBalanceRaw ?: BigInteger.ZERO
            )
        }.getOrNull() ?: return false
        // Newest receipt first; only the 100 most recent verified purchases are kept.
        val merged = (listOf(receipt) + load(userId, status.walletAddress)
            .filterNot { it.mintAddress == status.mintAddress })
            .take(MAX_TOKENS)
        val encoded = JSONArray().apply {
            merged.forEach { token ->
                put(JSONObject()
                    .put("network", "SOLANA_MAINNET")
                    .put("mintAddress", token.mintAddress)
                    .put("poolAddress", token.poolAddress)
                    .put("transactionId", token.transactionId)
                    .put("verifiedAt", token.verifiedAt.toString())
                    .put("balance", token.lastVerifiedTokenBalanceRaw.toString()))
            }
        }.toString()
        // commit writes synchronously and returns whether the write succeeded, and that result
        // becomes the result of save.
        return preferences.edit().putString(key, encoded).commit()
    }

    /**
     * Returns null for a blank user id, one that contains whitespace, one longer than 256
     * characters, or a non-canonical wallet. For example, user u1 and wallet W give
     * "purchase:u1:W".
     */
    private fun key(userId: String, walletAddress: String): String? {
        if (userId.isBlank() || userId.length > 256 ||
            userId.any { it.isWhitespace() } ||
            walletAddress != canonicalSolanaPublicKey(walletAddress)) return null
        return "purchase:$userId:$walletAddress"
    }

    private companion object { const val MAX_TOKENS = 100 }
}
