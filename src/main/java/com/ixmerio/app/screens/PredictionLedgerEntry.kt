/*
 * One staked prediction on a pool, holding the entry quote and price, oracle details and forecast
 * settings. Whether the entry is live follows from its oracle source, and that sets how the
 * winning payout is rounded.
 */
package com.ixmerio.app.screens

import java.math.BigDecimal
import java.math.RoundingMode

data class PredictionLedgerEntry(
    val id: String,
    val poolId: Long,
    val direction: PredictionDirection,
    val stakeUsd: BigDecimal,
    val entryQuote: BigDecimal,
    val entryPriceUsd: BigDecimal,
    val oracleSourceId: String = "preview",
    val anchorOracleQuote: PredictionOracleQuote? = null,
    val entryPublishTime: Long? = null,
    val bandUsd: Double = 4.0,
    val forecastSigmaUsd: Double? = null,
    val btcMarket: Boolean = false,
) {
    /**
     * Only the exact source id "pyth" counts as live, so the default "preview" does not. For
     * example, stake 2 at quote 3 pays 0.666666 when live and 0.666667 otherwise, and a zero quote
     * makes the payout throw ArithmeticException.
     */
    val isLive: Boolean get() = oracleSourceId == "pyth"

    /** Stake divided by the entry quote; live entries round down, others half-up. */
    val quotedWinningPayoutUsd: BigDecimal
        get() = stakeUsd.divide(
            entryQuote,
            6,
            if (isLive) RoundingMode.DOWN else RoundingMode.HALF_UP,
        )
}
