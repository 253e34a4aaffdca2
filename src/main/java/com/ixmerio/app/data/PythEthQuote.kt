package com.ixmerio.app.data

import java.math.BigDecimal

/**
 * publishTime is in epoch seconds; freshQuote multiplies it by 1000.
 */
data class PythEthQuote(
    /** ETH price in USD. */
    val priceUsd: BigDecimal,
    val confidenceUsd: BigDecimal,
    val publishTime: Long,
)
