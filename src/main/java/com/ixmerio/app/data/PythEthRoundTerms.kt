package com.ixmerio.app.data

import java.math.BigDecimal

/**
 * Terms of an ETH round: the pool it belongs to, the band width in USD,
 * the quote it is anchored to and the forecast sigma in USD.
 */
data class PythEthRoundTerms(
    val poolId: Long,
    /** The round's band width in USD. */
    val bandUsd: BigDecimal,
    /** The quote the round is anchored to. */
    val anchor: PythEthQuote,
    /** Forecast sigma in USD. */
    val forecastSigmaUsd: BigDecimal,
)
