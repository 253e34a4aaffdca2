package com.ixmerio.app.data

/**
 * What one chart range asks GeckoTerminal for: candles of one period ("minute", "hour" or "day"),
 * aggregate periods per candle, at most limit candles, and points no older than cutoff(now), both
 * in epoch seconds.
 */
internal class ChartSpec(
    val period: String,
    val aggregate: Int,
    val limit: Int,
    val cutoff: (Long) -> Long,
) {
    /**
     * The path that follows /pools/{pool}: GeckoTerminal's OHLCV route for the period.
     */
    val timeframe: String get() = "/ohlcv/$period"
}
