/*
 * Maps instants onto a 0..1 position along a chart's time span.
 */
package com.ixmerio.app.screens

import java.time.Instant

data class ChartTimeDomain(
    val start: Instant,
    val end: Instant,
) {
    fun fraction(timestamp: Instant): Float {
        val domainMillis = (end.toEpochMilli() - start.toEpochMilli()).coerceAtLeast(1L)
        if (start == end) return 0.5f
        // With a span of 0..1000 ms, timestamp 250 gives 0.25, and timestamps outside the span
        // clamp to 0 or 1.
        val linearPosition = (timestamp.toEpochMilli() - start.toEpochMilli()).toDouble() / domainMillis.toDouble()
        return linearPosition.toFloat().coerceIn(0f, 1f)
    }
}
