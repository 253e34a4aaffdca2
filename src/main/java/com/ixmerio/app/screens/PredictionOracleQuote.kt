/*
 * Checks an oracle price quote when it is built and decides whether it is fresh and tight enough
 * to use, either against the current clock or against a boundary second. With btcMarket set, both
 * checks use the watchable rule, which caps confidence at 1% of price. Otherwise confidence is
 * capped at a fixed 60 USD and at half the band.
 */
package com.ixmerio.app.screens

data class PredictionOracleQuote(
    val priceUsd: Double,
    val confidenceUsd: Double,
    val publishTime: Long,
    val sourceId: String = "pyth",
) {
    init {
        require(priceUsd.isFinite() && priceUsd > 0.0)
        require(confidenceUsd.isFinite() && confidenceUsd >= 0.0)
        // Upper bound keeps publishTime * 1000 within the Long range.
        require(publishTime in 1L..<9_223_372_036_854_776L)
        require(sourceId == "pyth") { "Unsupported prediction price source" }
    }

    /**
     * A quote from the future fails. Example: publishTime 100 and nowMillis 104_500 give an age of
     * 4_500 ms, which is within 5_000, and a price of 3000 allows confidence up to 30.
     */
    fun isWatchableAt(nowMillis: Long): Boolean =
        nowMillis >= publishTime * 1_000L &&
            nowMillis - publishTime * 1_000L <= MAX_AGE_MILLIS &&
            confidenceUsd <= priceUsd / 100.0

    fun isUsableAt(
        nowMillis: Long,
        bandUsd: Double = 4.0,
        btcMarket: Boolean = false,
    ): Boolean = if (btcMarket) {
        isWatchableAt(nowMillis)
    } else {
        // With the default band of 4.0, confidence may be at most 2.0, well under the 60 USD cap.
        nowMillis >= publishTime * 1_000L &&
            nowMillis - publishTime * 1_000L <= MAX_AGE_MILLIS &&
            confidenceUsd <= MAX_CONFIDENCE_USD &&
            confidenceUsd <= bandUsd / 2.0
    }

    /**
     * This compares seconds with seconds, with no scaling to milliseconds. A publishTime 6 seconds
     * after the boundary falls outside the 5-second window.
     */
    fun isWatchableBoundary(boundarySecond: Long): Boolean =
        publishTime >= boundarySecond &&
            publishTime - boundarySecond <= BOUNDARY_WINDOW_SECONDS &&
            confidenceUsd <= priceUsd / 100.0

    fun isBoundaryQuote(
        boundarySecond: Long,
        bandUsd: Double = 4.0,
        btcMarket: Boolean = false,
    ): Boolean = if (btcMarket) {
        isWatchableBoundary(boundarySecond)
    } else {
        publishTime >= boundarySecond &&
            publishTime - boundarySecond <= BOUNDARY_WINDOW_SECONDS &&
            confidenceUsd <= MAX_CONFIDENCE_USD &&
            confidenceUsd <= bandUsd / 2.0
    }

    companion object {
        const val MAX_AGE_MILLIS: Long = 5_000
        const val BOUNDARY_WINDOW_SECONDS: Long = 5
        const val MAX_CONFIDENCE_USD: Double = 60.0
    }
}
