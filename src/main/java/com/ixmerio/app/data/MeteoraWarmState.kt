/*
 * Immutable snapshot of Meteora tokens and cached charts, plus loading, error and load-time
 * fields.
 */
package com.ixmerio.app.data

data class MeteoraWarmState(
    val tokens: List<MeteoraMarketToken> = emptyList(),
    val charts: List<CachedMeteoraChart> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val loadedAtMillis: Long = 0,
)
