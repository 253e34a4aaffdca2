/*
 * Immutable market snapshot of one token; every money figure is a nullable BigDecimal, so missing
 * data stays distinct from zero.
 */
package com.ixmerio.app.data

import java.math.BigDecimal

data class MeteoraMarketToken(
    val mintAddress: String,
    val poolAddress: String,
    val name: String,
    val symbol: String,
    val priceUsd: BigDecimal?,
    val volume24hUsd: BigDecimal?,
    val imageUrl: String? = null,
    val change24hPercent: BigDecimal? = null,
    val marketCapUsd: BigDecimal? = null,
    val liquidityUsd: BigDecimal? = null
)
