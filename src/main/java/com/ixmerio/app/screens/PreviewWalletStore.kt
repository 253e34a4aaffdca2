package com.ixmerio.app.screens

import android.content.Context
import java.math.BigDecimal
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The debug preview wallet of each user, kept only on the device in private shared preferences as
 * one JSON object per user: its refresh taps, when it was funded, its stock purchases and its
 * community trades. Every write is synchronous, and a method that writes gives null when the
 * write or its checks fail, so the caller keeps the wallet it had.
 */
internal object PreviewWalletStore {
    private const val PREFERENCES = "eleven-preview-wallet-v1"

    @Synchronized
    fun read(context: Context, userId: String): PreviewWalletState {
        val raw = preferences(context).getString(key(userId), null) ?: return PreviewWalletState()
        // A stored value that cannot be read back counts as a fresh wallet.
        return runCatching { decode(JSONObject(raw)) }.getOrDefault(PreviewWalletState())
    }

    /** A refresh tap: counted, and the first one funds the preview wallet with its incoming SOL. */
    @Synchronized
    fun refresh(context: Context, userId: String, nowMillis: Long = System.currentTimeMillis()): PreviewWalletState {
        val current = read(context, userId)
        val updated = current.copy(
            refreshTapCount = current.refreshTapCount + 1,
            fundedAtEpochMillis = current.fundedAtEpochMillis ?: nowMillis,
        )
        return if (save(context, userId, updated)) updated else current
    }

    /** Spends preview SOL on a stock; refused when the wallet is unfunded, short or already has it. */
    @Synchronized
    fun recordPurchase(
        context: Context,
        userId: String,
        stockId: String,
        symbol: String,
        inputUsd: BigDecimal,
        receiptTokens: BigDecimal,
        receiptValueUsd: BigDecimal,
        purchaseId: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): PreviewWalletState? {
        val current = read(context, userId)
        if (!current.funded || inputUsd.signum() <= 0 || current.availableSolUsdExact < inputUsd) return null
        if (current.purchases.any { it.purchaseId == purchaseId }) return null
        val purchase = PreviewWalletPurchase(stockId, symbol, inputUsd, nowMillis, receiptTokens, receiptValueUsd, purchaseId)
        return current.copy(purchases = current.purchases + purchase).takeIf { save(context, userId, it) }
    }

    /**
     * A community token trade paid in SOL or USDC: a buy must be covered by the asset's available
     * balance, and a sell may not exceed the tokens held.
     */
    @Synchronized
    fun recordCommunityTrade(
        context: Context,
        userId: String,
        tradeId: String,
        mintAddress: String,
        cashAsset: PreviewCommunityCashAsset,
        side: PreviewCommunityTradeSide,
        cashQuantity: BigDecimal,
        assetQuantity: BigDecimal,
        nowMillis: Long = System.currentTimeMillis(),
    ): PreviewWalletState? {
        val current = read(context, userId)
        if (!current.funded || cashQuantity.signum() <= 0 || assetQuantity.signum() <= 0) return null
        if (current.communityTrades.any { it.tradeId == tradeId }) return null
        val covered = when (side) {
            PreviewCommunityTradeSide.BUY -> cashQuantity <= when (cashAsset) {
                PreviewCommunityCashAsset.SOL -> current.availableSol
                PreviewCommunityCashAsset.USDC -> current.availableUsdc
            }
            PreviewCommunityTradeSide.SELL -> assetQuantity <= current.communityHeldQuantity(mintAddress)
        }
        if (!covered) return null
        val trade = PreviewCommunityCashTrade(tradeId, mintAddress, cashAsset, side, cashQuantity, assetQuantity, nowMillis)
        return current.copy(communityTrades = current.communityTrades + trade).takeIf { save(context, userId, it) }
    }

    /** Takes a trade back out, e.g. when the rest of its flow failed. */
    @Synchronized
    fun removeCommunityTrade(context: Context, userId: String, tradeId: String): PreviewWalletState? {
        val current = read(context, userId)
        return current.copy(communityTrades = current.communityTrades.filterNot { it.tradeId == tradeId })
            .takeIf { save(context, userId, it) }
    }

    /**
     * A holding bought before the wallet kept community trades: the wallet is brought up to the
     * quantity held, with a SOL buy of the missing tokens at the cost that purchase recorded.
     */
    @Synchronized
    fun reconcileLegacyCommunityHolding(
        context: Context,
        userId: String,
        mintAddress: String,
        spentSol: BigDecimal?,
        spentUsd: BigDecimal?,
        quantity: BigDecimal,
        nowMillis: Long = System.currentTimeMillis(),
    ): PreviewWalletState? {
        val current = read(context, userId)
        val missing = quantity - current.communityHeldQuantity(mintAddress)
        if (missing.signum() <= 0) return current
        val cost = spentSol ?: spentUsd?.divide(PreviewWalletState.SOL_USD_RATE, 9, java.math.RoundingMode.HALF_UP) ?: return null
        val cash = cost.multiply(missing).divide(quantity, 9, java.math.RoundingMode.HALF_UP)
        val trade = PreviewCommunityCashTrade(
            "legacy-$mintAddress-$nowMillis", mintAddress, PreviewCommunityCashAsset.SOL, PreviewCommunityTradeSide.BUY,
            cash, missing, nowMillis,
        )
        return current.copy(communityTrades = current.communityTrades + trade).takeIf { save(context, userId, it) }
    }

    @Synchronized
    fun clear(context: Context, userId: String): Boolean = preferences(context).edit().remove(key(userId)).commit()

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private fun save(context: Context, userId: String, state: PreviewWalletState): Boolean =
        preferences(context).edit().putString(key(userId), encode(state).toString()).commit()

    private fun key(userId: String): String = MessageDigest.getInstance("SHA-256")
        .digest(userId.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    private fun encode(state: PreviewWalletState) = JSONObject()
        .put("refreshTapCount", state.refreshTapCount)
        .put("fundedAt", state.fundedAtEpochMillis ?: JSONObject.NULL)
        .put("purchases", JSONArray(state.purchases.map { purchase ->
            JSONObject()
                .put("stockId", purchase.stockId).put("symbol", purchase.symbol)
                .put("spentUsd", purchase.spentUsd.toPlainString()).put("at", purchase.purchasedAtEpochMillis)
                .put("tokens", purchase.receivedTokens?.toPlainString() ?: JSONObject.NULL)
                .put("valueUsd", purchase.receivedValueUsd?.toPlainString() ?: JSONObject.NULL)
                .put("id", purchase.purchaseId)
        }))
        .put("communityTrades", JSONArray(state.communityTrades.map { trade ->
            JSONObject()
                .put("id", trade.tradeId).put("mint", trade.mintAddress).put("asset", trade.asset.name).put("side", trade.side.name)
                .put("cash", trade.assetAmount.toPlainString()).put("tokens", trade.tokenQuantity.toPlainString())
                .put("at", trade.tradedAtEpochMillis)
        }))

    private fun decode(json: JSONObject): PreviewWalletState {
        fun JSONObject.decimal(name: String) = if (isNull(name)) null else BigDecimal(getString(name))
        val purchases = json.getJSONArray("purchases")
        val trades = json.optJSONArray("communityTrades") ?: JSONArray()
        return PreviewWalletState(
            refreshTapCount = json.getInt("refreshTapCount"),
            fundedAtEpochMillis = if (json.isNull("fundedAt")) null else json.getLong("fundedAt"),
            purchases = (0 until purchases.length()).map { index ->
                val purchase = purchases.getJSONObject(index)
                PreviewWalletPurchase(
                    purchase.getString("stockId"), purchase.getString("symbol"), BigDecimal(purchase.getString("spentUsd")),
                    purchase.getLong("at"), purchase.decimal("tokens"), purchase.decimal("valueUsd"), purchase.getString("id"),
                )
            },
            communityTrades = (0 until trades.length()).map { index ->
                val trade = trades.getJSONObject(index)
                PreviewCommunityCashTrade(
                    trade.getString("id"), trade.getString("mint"), PreviewCommunityCashAsset.valueOf(trade.getString("asset")),
                    PreviewCommunityTradeSide.valueOf(trade.getString("side")), BigDecimal(trade.getString("cash")),
                    BigDecimal(trade.getString("tokens")), trade.getLong("at"),
                )
            },
        )
    }
}
