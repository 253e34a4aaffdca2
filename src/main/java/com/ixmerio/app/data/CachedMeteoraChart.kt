package com.ixmerio.app.data

/**
 * One token's chart as the warmup keeps it, for the pool and mint it was read for, with the wall
 * clock time it arrived.
 */
data class CachedMeteoraChart(
    val poolAddress: String,
    val mintAddress: String,
    val chart: MeteoraTokenChart,
    val receivedAtMillis: Long,
)
