/*
 * Keeps a per-user list of community launch-page activity entries (mint, buy and sell) in private
 * shared preferences, and does so only in debug builds. Writes go through the synchronized record
 * or removeForMint. Each reads the current list, applies an add or remove helper, and commits the
 * encoded result. read decodes the stored string and normalizes each entry. It then fills missing
 * USD amounts from a matching wallet trade or, in a narrow case, from one scanned-token purchase.
 * Every public entry point returns an empty list, null or false in release builds or when the user
 * id fails validation.
 */
package com.ixmerio.app.screens

import android.content.Context
import com.ixmerio.app.BuildConfig
import com.ixmerio.app.wallet.canonicalSolanaPublicKey
import java.math.BigDecimal
import java.util.UUID
import kotlin.math.abs

object CommunityUiActivityStore {
    /**
     * One preferences file holds all users; each user's encoded list sits under the key built by
     * ownerKey.
     */
    private const val PREFERENCES = "eleven-community-ui-activity-v1"

    fun read(context: Context, userId: String): List<CommunityUiActivity> {
        // Release builds and invalid ids get an empty list without opening storage.
        if (!BuildConfig.DEBUG || !validActivityUserId(userId)) return emptyList()
        val raw = context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(ownerKey(userId), null) ?: return emptyList()
        // A missing or undecodable stored string yields an empty list rather than an error. Each
        // entry goes through the same currentPreviewActivity step that record applies before
        // saving.
        return (decodeCommunityUiActivity(raw, System.currentTimeMillis()) ?: return emptyList())
            .map(::currentPreviewActivity)
            .let { activitiesForEligibleChart ->
                val walletTrades = PreviewWalletStore.read(context, userId).communityTrades
                // If two trades share a tradeId, associateBy keeps the last one.
                val tradesById = walletTrades.associateBy { it.tradeId }
                val generalMarketPurchases = CommunityScannedTokenPurchaseStore.read(context, userId)
                    .associateBy { it.mintAddress }
                activitiesForEligibleChart.map { activity ->
                    if (activity.amountUsd != null || activity.kind == CommunityUiActivityKind.MINT) return@map activity
                    // The text after the first colon is taken as a wallet trade id, so "buy:abc"
                    // looks up trade "abc". An id with no colon is used whole.
                    val tradeId = activity.id.substringAfter(':')
                    // A trade only counts when its mint matches and its side agrees with the
                    // entry's kind, so a sell trade never prices a buy entry.
                    val matchingTrade = tradesById[tradeId]?.takeIf { trade ->
                        trade.mintAddress == activity.mintAddress &&
                            (activity.kind == CommunityUiActivityKind.BUY && trade.side == PreviewCommunityTradeSide.BUY ||
                                activity.kind == CommunityUiActivityKind.SELL && trade.side == PreviewCommunityTradeSide.SELL)
                    }
                    val tradeCost = matchingTrade?.let { trade ->
                        when (trade.asset) {
                            // SOL amounts become USD through the fixed rate; at a rate of 150, 2
                            // SOL gives 300. Other assets are used as they stand.
                            PreviewCommunityCashAsset.SOL -> trade.assetAmount.multiply(PreviewWalletState.SOL_USD_RATE)
                            else -> trade.assetAmount
                        }
                    }
                    // Backfill purchase cost only for launch-page buys that match a single
                    // general-market purchase made within a minute of the entry, and never for
                    // sold mints or mints with wallet trades. Purchases with both or neither spend
                    // amounts stay null instead of inheriting one arbitrary price.
                    val fallbackPurchaseCost = if (
                        tradeCost == null &&
                        activity.kind == CommunityUiActivityKind.BUY &&
                        activity.mintAddress == tokenLaunchUiPreviewResult().mintAddress &&
                        activitiesForEligibleChart.count {
                            it.kind == CommunityUiActivityKind.BUY &&
                                it.mintAddress == activity.mintAddress
                        } == 1 &&
                        activitiesForEligibleChart.none {
                            it.kind == CommunityUiActivityKind.SELL &&
                                it.mintAddress == activity.mintAddress
                        } &&
                        walletTrades.none { it.mintAddress == activity.mintAddress }
                    ) {
                        generalMarketPurchases[activity.mintAddress]
                            ?.takeIf {
                                // The window is symmetric, so a purchase 45 seconds before or
                                // after the entry qualifies and one 61 seconds away does not. The
                                // != between the two null checks requires exactly one spend field.
                                abs(it.purchasedAtMillis - activity.occurredAtMillis) <= 60_000L &&
                                    it.receivedTokens != null &&
                                    (it.spentSol != null) != (it.spentUsd != null)
                            }
                            ?.let(::spxtrPreviewHoldingCostUsd)
                    } else {
                        null
                    }
                    // A matching trade's cost wins over the fallback purchase cost.
                    if (tradeCost == null && fallbackPurchaseCost == null) activity
                    else activity.copy(amountUsd = tradeCost ?: fallbackPurchaseCost)
                }
            }
    }

    /**
     * The id depends only on the address, so recording the same mint twice produces the same
     * "mint:<address>" id.
     */
    fun recordMint(
        context: Context,
        userId: String,
        mintAddress: String,
        symbol: String,
        occurredAtMillis: Long = System.currentTimeMillis(),
    ): List<CommunityUiActivity>? = record(
        context = context,
        userId = userId,
        activity = CommunityUiActivity(
            id = "mint:$mintAddress",
            kind = CommunityUiActivityKind.MINT,
            mintAddress = mintAddress,
            symbol = symbol,
            occurredAtMillis = occurredAtMillis,
        ),
    )

    /**
     * read treats the text after "buy:" as a wallet trade id, so passing the trade id as eventId
     * lets read fill in a missing amount later. The random default never matches a trade.
     */
    fun recordBuy(
        context: Context,
        userId: String,
        mintAddress: String,
        symbol: String,
        eventId: String = UUID.randomUUID().toString(),
        occurredAtMillis: Long = System.currentTimeMillis(),
        amountUsd: BigDecimal? = null,
    ): List<CommunityUiActivity>? = record(
        context = context,
        userId = userId,
        activity = CommunityUiActivity(
            id = "buy:$eventId",
            kind = CommunityUiActivityKind.BUY,
            mintAddress = mintAddress,
            symbol = symbol,
            occurredAtMillis = occurredAtMillis,
            amountUsd = amountUsd,
        ),
    )

    /**
     * Same id scheme as recordBuy, with a "sell:" prefix.
     */
    fun recordSell(
        context: Context,
        userId: String,
        mintAddress: String,
        symbol: String,
        eventId: String = UUID.randomUUID().toString(),
        occurredAtMillis: Long = System.currentTimeMillis(),
        amountUsd: BigDecimal? = null,
    ): List<CommunityUiActivity>? = record(
        context = context,
        userId = userId,
        activity = CommunityUiActivity(
            id = "sell:$eventId",
            kind = CommunityUiActivityKind.SELL,
            mintAddress = mintAddress,
            symbol = symbol,
            occurredAtMillis = occurredAtMillis,
            amountUsd = amountUsd,
        ),
    )

    /**
     * The list comes from read, so any amounts read filled in are saved along with the removal.
     * Synchronized with record and clear, which keeps their read-modify-write steps from
     * interleaving.
     */
    @Synchronized
    fun removeForMint(
        context: Context,
        userId: String,
        mintAddress: String,
    ): List<CommunityUiActivity>? {
        // The address must already be in canonical form; otherwise nothing is read or written.
        if (
            !BuildConfig.DEBUG ||
            !validActivityUserId(userId) ||
            canonicalSolanaPublicKey(mintAddress) != mintAddress
        ) {
            return null
        }
        val current = read(context, userId)
        val next = removeCommunityUiActivityForMint(current, mintAddress) ?: return null
        // An unchanged list is returned without a write.
        if (next == current) return next
        val editor = context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
        // An empty result deletes the user's key instead of storing an encoded empty list.
        if (next.isEmpty()) {
            editor.remove(ownerKey(userId))
        } else {
            val raw = encodeCommunityUiActivity(next) ?: return null
            editor.putString(ownerKey(userId), raw)
        }
        // commit writes synchronously; when it fails, null is returned even though the list was
        // computed.
        return next.takeIf { editor.commit() }
    }

    /**
     * Returns false in release builds or for an invalid id; otherwise returns the result of the
     * synchronous commit.
     */
    @Synchronized
    fun clear(context: Context, userId: String): Boolean =
        BuildConfig.DEBUG &&
            validActivityUserId(userId) &&
            context.applicationContext
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .remove(ownerKey(userId))
                .commit()

    /**
     * The entry is normalized first, so validation and the time check apply to what will actually
     * be stored.
     */
    @Synchronized
    private fun record(
        context: Context,
        userId: String,
        activity: CommunityUiActivity,
    ): List<CommunityUiActivity>? {
        val currentActivity = currentPreviewActivity(activity)
        if (
            !BuildConfig.DEBUG ||
            !validActivityUserId(userId) ||
            !validCommunityUiActivity(currentActivity) ||
            currentActivity.occurredAtMillis > System.currentTimeMillis() + 300_000L
        ) {
            return null
        }
        val current = read(context, userId)
        val next = addCommunityUiActivity(current, currentActivity) ?: return null
        if (next == current) return next
        val raw = encodeCommunityUiActivity(next) ?: return null
        val committed = context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(ownerKey(userId), raw)
            .commit()
        return next.takeIf { committed }
    }

    /**
     * The user id is encoded before the "user:" prefix is added, giving each user a separate key
     * in the shared file.
     */
    private fun ownerKey(userId: String): String = "user:${encodeActivityText(userId)}"
}
