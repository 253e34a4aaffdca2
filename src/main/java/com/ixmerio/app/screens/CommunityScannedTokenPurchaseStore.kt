/*
 * Keeps, per user, a list of community-scanned token purchases and a journal of buy and sell
 * trades in private shared preferences, and does nothing outside debug builds. Each write method
 * validates its inputs, reads the current list with read, hands it to a list-transforming helper,
 * encodes the result and commits it synchronously. It returns the new list, or null on any
 * rejection or failed commit. Trade ids in the journal make buys and sells idempotent: a repeated
 * identical trade returns the current list without changing it. All writers are synchronized on
 * the object, so their read-modify-write sequences do not interleave within the process.
 */
package com.ixmerio.app.screens

import android.content.Context
import com.ixmerio.app.BuildConfig
import com.ixmerio.app.data.MeteoraMarketToken
import com.ixmerio.app.wallet.canonicalSolanaPublicKey
import java.math.BigDecimal

internal object CommunityScannedTokenPurchaseStore {
    /**
     * Preference file name; the purchase list and trade journal of every user live in it, under
     * keys built by ownerKey and tradeJournalKey.
     */
    private const val PREFERENCES = "eleven-community-scanned-ui-purchases-v1"
    /**
     * Accepts only lowercase hexadecimal in the 8-4-4-4-12 grouping, so an id with uppercase
     * letters is rejected.
     */
    private val TRADE_ID_PATTERN = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    /**
     * A release build, a user id that fails validation, a missing entry or a null anywhere in the
     * chain all end as an empty list. The decoder is given the current time.
     */
    fun read(context: Context, userId: String): List<CommunityScannedTokenPurchase> =
        BuildConfig.DEBUG.takeIf { it && validScannedPurchaseUserId(userId) }
            ?.let { context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) }
            ?.getString(ownerKey(userId), null)
            ?.let { decodeCommunityScannedTokenPurchases(it, System.currentTimeMillis()) }
            .orEmpty()

    @Synchronized
    fun record(
        context: Context,
        userId: String,
        mintAddress: String,
        metadata: MeteoraMarketToken? = null,
        spentSol: BigDecimal? = null,
        receivedTokens: BigDecimal? = null,
        spentUsd: BigDecimal? = null
    ): List<CommunityScannedTokenPurchase>? {
        // The mint must already be in canonical form; a key that canonicalizes to a different
        // string is refused rather than rewritten.
        if (
            !BuildConfig.DEBUG ||
            !validScannedPurchaseUserId(userId) ||
            canonicalSolanaPublicKey(mintAddress) != mintAddress
        ) return null
        // Unlike recordBuy, this path checks and journals no trade id, so a repeated call is
        // passed to the helper again.
        val updated = addCommunityScannedTokenPurchase(
            read(context, userId),
            mintAddress,
            metadata,
            System.currentTimeMillis(),
            spentSol,
            receivedTokens,
            spentUsd
        ) ?: return null
        val encoded = encodeCommunityScannedTokenPurchases(updated) ?: return null
        // commit() runs synchronously and its result decides the return: the list only if the
        // write succeeded, otherwise null.
        return updated.takeIf {
            context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString(ownerKey(userId), encoded)
                .commit()
        }
    }

    @Synchronized
    fun recordBuy(
        context: Context,
        userId: String,
        mintAddress: String,
        tradeId: String,
        metadata: MeteoraMarketToken? = null,
        spentSol: BigDecimal? = null,
        receivedTokens: BigDecimal,
        spentUsd: BigDecimal? = null
    ): List<CommunityScannedTokenPurchase>? {
        if (
            !BuildConfig.DEBUG ||
            !validScannedPurchaseUserId(userId) ||
            canonicalSolanaPublicKey(mintAddress) != mintAddress ||
            !TRADE_ID_PATTERN.matches(tradeId)
        ) return null
        // Validation requires exactly one of spentSol and spentUsd for a BUY, so passing both or
        // neither returns null here.
        val trade = CommunityPurchaseTradeRecord(
            tradeId = tradeId,
            side = "BUY",
            mintAddress = mintAddress,
            spentSol = spentSol,
            spentUsd = spentUsd,
            tokens = receivedTokens
        ).takeIf(::validPurchaseTradeRecord) ?: return null
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // A stored journal that fails to parse makes the call return null, which blocks new trades
        // for this user until clear removes it.
        val journal = readPurchaseTradeJournal(preferences.getString(tradeJournalKey(userId), null)) ?: return null
        // A trade id already in the journal is only accepted again if it is the same trade.
        journal.firstOrNull { it.tradeId == tradeId }?.let { existing ->
            val current = read(context, userId)
            return current.takeIf { samePurchaseTrade(existing, trade) }
        }
        // Caps the journal at 256 entries, the same limit the encoder and reader enforce; a user
        // at the cap can record no more trades.
        if (journal.size >= 256) return null
        val updated = addCommunityScannedTokenPurchase(
            read(context, userId),
            mintAddress,
            metadata,
            System.currentTimeMillis(),
            spentSol,
            receivedTokens,
            spentUsd
        ) ?: return null
        val encoded = encodeCommunityScannedTokenPurchases(updated) ?: return null
        val encodedJournal = encodePurchaseTradeJournal(journal + trade) ?: return null
        // List and journal go into one editor commit, so the purchase update and its trade id are
        // stored together or not at all.
        return updated.takeIf {
            preferences.edit()
                .putString(ownerKey(userId), encoded)
                .putString(tradeJournalKey(userId), encodedJournal)
                .commit()
        }
    }

    @Synchronized
    fun recordSell(
        context: Context,
        userId: String,
        mintAddress: String,
        tradeId: String,
        soldTokens: BigDecimal
    ): List<CommunityScannedTokenPurchase>? {
        if (
            !BuildConfig.DEBUG ||
            !validScannedPurchaseUserId(userId) ||
            canonicalSolanaPublicKey(mintAddress) != mintAddress ||
            !TRADE_ID_PATTERN.matches(tradeId)
        ) return null
        // A SELL carries no spend amounts: validation requires both to be null and only the sold
        // amount to pass validScannedPurchaseAmount.
        val trade = CommunityPurchaseTradeRecord(
            tradeId = tradeId,
            side = "SELL",
            mintAddress = mintAddress,
            spentSol = null,
            spentUsd = null,
            tokens = soldTokens
        ).takeIf(::validPurchaseTradeRecord) ?: return null
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val journal = readPurchaseTradeJournal(preferences.getString(tradeJournalKey(userId), null)) ?: return null
        journal.firstOrNull { it.tradeId == tradeId }?.let { existing ->
            val current = read(context, userId)
            return current.takeIf { samePurchaseTrade(existing, trade) }
        }
        if (journal.size >= 256) return null
        val updated = sellCommunityScannedTokenPurchase(
            read(context, userId),
            mintAddress,
            soldTokens
        ) ?: return null
        val encoded = encodeCommunityScannedTokenPurchases(updated) ?: return null
        val encodedJournal = encodePurchaseTradeJournal(journal + trade) ?: return null
        return updated.takeIf {
            // When the sale leaves no purchases, the list key is removed instead of storing an
            // empty encoding, while the journal is still written so the trade id stays recorded.
            preferences.edit()
                .putString(tradeJournalKey(userId), encodedJournal)
                .also { editor ->
                    if (updated.isEmpty()) editor.remove(ownerKey(userId))
                    else editor.putString(ownerKey(userId), encoded)
                }
                .commit()
        }
    }

    @Synchronized
    fun remove(context: Context, userId: String, mintAddress: String): List<CommunityScannedTokenPurchase>? {
        if (
            !BuildConfig.DEBUG ||
            !validScannedPurchaseUserId(userId)
        ) return null
        // Mint format is not checked here; a null from the helper aborts the call. The trade
        // journal is left as it is.
        val current = read(context, userId)
        val updated = removeCommunityScannedTokenPurchase(current, mintAddress) ?: return null
        // An unchanged list means no write: it is returned without touching storage.
        if (updated == current) return updated
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        if (updated.isEmpty()) editor.remove(ownerKey(userId)) else {
            val encoded = encodeCommunityScannedTokenPurchases(updated) ?: return null
            editor.putString(ownerKey(userId), encoded)
        }
        return updated.takeIf { editor.commit() }
    }

    /**
     * Removes both the list and the journal for the user in one commit; false in a release build,
     * for an invalid id or on a failed commit.
     */
    @Synchronized
    fun clear(context: Context, userId: String): Boolean = BuildConfig.DEBUG &&
        validScannedPurchaseUserId(userId) &&
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .remove(ownerKey(userId))
            .remove(tradeJournalKey(userId))
            .commit()

    /**
     * The user id is encoded before use, and the prefixes keep a user's list and journal keys
     * apart in the shared file.
     */
    private fun ownerKey(userId: String): String = "user:${encodeScannedPurchaseText(userId)}"
    private fun tradeJournalKey(userId: String): String = "trades:${encodeScannedPurchaseText(userId)}"
    /**
     * Amounts are compared with compareTo, so 1.0 and 1.00 count as the same trade even though
     * BigDecimal equals would tell them apart.
     */
    private fun samePurchaseTrade(a: CommunityPurchaseTradeRecord, b: CommunityPurchaseTradeRecord): Boolean =
        a.tradeId == b.tradeId &&
            a.side == b.side &&
            a.mintAddress == b.mintAddress &&
            compareNullable(a.spentSol, b.spentSol) &&
            compareNullable(a.spentUsd, b.spentUsd) &&
            a.tokens.compareTo(b.tokens) == 0
    /**
     * Two nulls are equal; a null and a value never are.
     */
    private fun compareNullable(value: BigDecimal?, other: BigDecimal?): Boolean = when {
        value == null || other == null -> value == null && other == null
        else -> value.compareTo(other) == 0
    }
    /**
     * For a BUY, spentSol 0.5 with spentUsd null passes the xor, while both set or both null
     * fails. Any side other than BUY or SELL is invalid.
     */
    private fun validPurchaseTradeRecord(record: CommunityPurchaseTradeRecord): Boolean = record.tradeId.matches(TRADE_ID_PATTERN) &&
        canonicalSolanaPublicKey(record.mintAddress) == record.mintAddress &&
        validScannedPurchaseAmount(record.tokens) &&
        when (record.side) {
            "BUY" -> (record.spentSol != null).xor(record.spentUsd != null) &&
                record.spentSol?.let(::validScannedPurchaseAmount) != false &&
                record.spentUsd?.let(::validScannedPurchaseAmount) != false
            "SELL" -> record.spentSol == null && record.spentUsd == null
            else -> false
        }
    // The stored journal is only trusted if re-encoding it gives back exactly the same text.
    private fun readPurchaseTradeJournal(raw: String?): List<CommunityPurchaseTradeRecord>? {
        // A missing or empty entry is an empty journal, not a corrupt one.
        if (raw.isNullOrEmpty()) return emptyList()
        if (raw.length > 64_000) return null
        val rows = raw.split('\n')
        if (rows.size > 256) return null
        // The return null inside map aborts the whole parse on one bad row. A spend field other
        // than "-" that fails to parse becomes null, and the round-trip check then rejects it
        // because the encoder writes "-" there.
        val decoded = rows.map { row ->
            val fields = row.split('|')
            if (fields.size != 6) return null
            CommunityPurchaseTradeRecord(
                tradeId = fields[0],
                side = fields[1],
                mintAddress = fields[2],
                spentSol = fields[3].takeIf { it != "-" }?.toBigDecimalOrNull(),
                spentUsd = fields[4].takeIf { it != "-" }?.toBigDecimalOrNull(),
                tokens = fields[5].toBigDecimalOrNull() ?: return null
            )
        }
        // Example: tokens stored as 1.50 re-encode as 1.50 through toPlainString and pass, but 1e2
        // re-encodes as 100 and the journal is rejected. Any invalid record also fails, because
        // the encoder returns null.
        return decoded.takeIf { encodePurchaseTradeJournal(it) == raw }
    }
    private fun encodePurchaseTradeJournal(records: List<CommunityPurchaseTradeRecord>): String? {
        // Rejects more than 256 records, duplicate trade ids or any invalid record; the joined
        // text is also refused if longer than 64,000 characters.
        if (
            records.size > 256 ||
            records.map { it.tradeId }.toSet().size != records.size ||
            !records.all(::validPurchaseTradeRecord)
        ) return null
        // Each row holds six pipe-separated fields in the order the reader expects, with "-" for a
        // missing amount, and rows are joined by newlines.
        return records.joinToString("\n") { record ->
            listOf(
                record.tradeId,
                record.side,
                record.mintAddress,
                record.spentSol?.toPlainString() ?: "-",
                record.spentUsd?.toPlainString() ?: "-",
                record.tokens.toPlainString()
            ).joinToString("|")
        }.takeIf { it.length <= 64_000 }
    }
    /**
     * One journal row; side is BUY or SELL, and tokens is the amount received on a buy or sold on
     * a sell.
     */
    private data class CommunityPurchaseTradeRecord(
        val tradeId: String,
        val side: String,
        val mintAddress: String,
        val spentSol: BigDecimal?,
        val spentUsd: BigDecimal?,
        val tokens: BigDecimal
    )
}
