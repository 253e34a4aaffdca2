package com.ixmerio.app.data

/**
 * The token list read back from disk, with the wall clock time it was loaded from the network.
 */
data class CachedMeteoraMarket(
    val tokens: List<MeteoraMarketToken>,
    val loadedAtMillis: Long,
)
