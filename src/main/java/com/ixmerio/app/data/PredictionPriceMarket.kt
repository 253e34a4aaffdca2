package com.ixmerio.app.data

import java.math.BigDecimal

/**
 * The two prediction price markets: the URL segment of their feed on the app backend, the Pyth
 * price feed id the backend must answer for (lowercase hex), and the limits a round's terms must
 * keep (the band in USD between min and max, the forecast sigma in USD at most maxSigma).
 */
enum class PredictionPriceMarket(
    val path: String,
    val feedId: String,
    val minBandUsd: BigDecimal,
    val maxBandUsd: BigDecimal,
    val maxSigmaUsd: BigDecimal,
) {
    ETH("eth", "0xff61491a931112ddf1bd8147cd1b641375f79f5825126d665480874634fd0ace", BigDecimal("0.01"), BigDecimal("19.99"), BigDecimal("240")),
    BTC("btc", "0xe62df6c8b4a85fe1a67db44dc12de5db330f7ac66b72dc658afedf0f4a415b43", BigDecimal("0.01"), BigDecimal("100"), BigDecimal("240")),
}
