/*
 * Derives a funded preview wallet's spendable SOL, USDC and USD totals from fixed incoming
 * amounts, minus stock purchases and net community trades. Each balance is recomputed from the
 * lists on every read, and all of them are zero until fundedAtEpochMillis is set.
 */
package com.ixmerio.app.screens

import java.math.BigDecimal
import java.math.RoundingMode

data class PreviewWalletState(
    val refreshTapCount: Int = 0,
    val fundedAtEpochMillis: Long? = null,
    val purchases: List<PreviewWalletPurchase> = emptyList(),
    val communityTrades: List<PreviewCommunityCashTrade> = emptyList()
) {
    val funded: Boolean
        get() = fundedAtEpochMillis != null

    private val stockSpentUsd: BigDecimal
        get() = purchases.sumOf { it.spentUsd }

    /**
     * BUY trades in SOL count as SOL spent and SELL trades as SOL returned, so a larger net lowers
     * the available SOL.
     */
    private val communitySolNet: BigDecimal
        get() = communityTrades.sumOf { trade ->
            if (trade.asset != PreviewCommunityCashAsset.SOL) {
                BigDecimal.ZERO
            } else if (trade.side == PreviewCommunityTradeSide.BUY) {
                trade.assetAmount
            } else {
                trade.assetAmount.negate()
            }
        }

    private val communityUsdcNet: BigDecimal
        get() = communityTrades.sumOf { trade ->
            if (trade.asset != PreviewCommunityCashAsset.USDC) {
                BigDecimal.ZERO
            } else if (trade.side == PreviewCommunityTradeSide.BUY) {
                trade.assetAmount
            } else {
                trade.assetAmount.negate()
            }
        }

    /**
     * Left unclamped and unrounded, so this can go negative. For example, 41 USD of purchases with
     * no trades gives 82.00 - 41 = 41.00.
     */
    internal val availableSolUsdExact: BigDecimal
        get() = if (!funded) BigDecimal.ZERO else INCOMING_SOL_USD
            .subtract(stockSpentUsd)
            .subtract(communitySolNet.multiply(SOL_USD_RATE))

    val availableSolUsd: BigDecimal
        get() = if (!funded) BigDecimal.ZERO else availableSolUsdExact
            .max(BigDecimal.ZERO)
            .setScale(2, RoundingMode.HALF_UP)

    /**
     * Purchases are converted to SOL at the fixed rate, so 41 USD becomes 0.2 SOL and leaves 0.2.
     * The result is floored at zero and truncated to 9 decimals.
     */
    val availableSol: BigDecimal
        get() = if (!funded) BigDecimal.ZERO else (INCOMING_SOL - stockSpentUsd.divide(SOL_USD_RATE, 18, RoundingMode.DOWN) - communitySolNet)
            .max(BigDecimal.ZERO)
            .setScale(9, RoundingMode.DOWN)
            .stripTrailingZeros()

    /**
     * No USDC is incoming, so USDC comes only from a net SELL of USDC. A net buy is clamped to
     * zero.
     */
    val availableUsdc: BigDecimal
        get() = if (!funded) BigDecimal.ZERO else communityUsdcNet.negate()
            .max(BigDecimal.ZERO)
            .stripTrailingZeros()

    val availableUsd: BigDecimal
        get() = availableSolUsd + availableUsdc

    /**
     * Buys minus sells of one mint, floored at zero. A mint with no trades yields zero.
     */
    fun communityHeldQuantity(mintAddress: String): BigDecimal = communityTrades
        .asSequence()
        .filter { it.mintAddress == mintAddress }
        .sumOf { trade ->
            if (trade.side == PreviewCommunityTradeSide.BUY) trade.tokenQuantity else trade.tokenQuantity.negate()
        }
        .max(BigDecimal.ZERO)

    companion object {
        val INCOMING_SOL: BigDecimal = BigDecimal("0.4")
        val INCOMING_SOL_USD: BigDecimal = BigDecimal("82.00")
        val INCOMING_USDC: BigDecimal = BigDecimal.ZERO
        val INCOMING_USD: BigDecimal = INCOMING_SOL_USD + INCOMING_USDC
        // 82.00 / 0.4 divides exactly to 205 USD per SOL. The divide has no rounding mode and
        // throws if the quotient does not terminate.
        val SOL_USD_RATE: BigDecimal = INCOMING_SOL_USD.divide(INCOMING_SOL)
    }
}
