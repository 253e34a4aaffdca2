/*
 * Checks that stock reference data and market activity go stale five minutes after receipt. The
 * age counts both how old the data was at the snapshot and the milliseconds elapsed locally since
 * then.
 */
package com.ixmerio.core.stock

import java.math.BigDecimal
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class StockExpiryTest {
    private val snapshot = Instant.parse("2025-01-01T12:00:00Z")
    private val twoMinutesBefore = snapshot.minusSeconds(120)

    @Test
    fun serverAgeAndLocalElapsedShareFiveMinutes() {
        // 120 s of age plus 180,000 ms elapsed is exactly 300 s, which is still fresh. One
        // millisecond more is stale.
        assertTrue(isReferenceDataFresh(twoMinutesBefore, snapshot, 180_000))
        assertFalse(isReferenceDataFresh(twoMinutesBefore, snapshot, 180_001))
        // A timestamp later than the snapshot counts as stale, and so does a missing one.
        assertFalse(isReferenceDataFresh(snapshot.plusMillis(1), snapshot, 0))
        assertFalse(isReferenceDataFresh(null, snapshot, 0))
    }

    @Test
    fun staleMetricsAndActivityLoseTheirValues() {
        val fresh = StockMetricData(BigDecimal.TEN, twoMinutesBefore)
        val old = StockMetricData(BigDecimal.ONE, snapshot.minusSeconds(600))
        val reference = StockStatisticsReference(
            mapOf(StockMetricKey.LIQUIDITY to fresh, StockMetricKey.HOLDER_COUNT to old), twoMinutesBefore,
        )
        // Only the ten-minute-old metric loses its value, and its key stays in the map.
        val expired = reference.expire(snapshot, 0).toStatistics().reference!!
        assertSame(fresh, expired.metrics[StockMetricKey.LIQUIDITY])
        assertNull(expired.metrics.getValue(StockMetricKey.HOLDER_COUNT).value)
        // Expiring an already expired reference again, with nothing newly stale, returns the same
        // instance.
        assertSame(expired, expired.expire(snapshot, 0))
        // A stale update time hides every metric, fresh receipts included.
        assertTrue(reference.copy(updatedAt = old.receivedAt).expire(snapshot, 0).metrics.values.all { it.value == null })

        val activity = StockMarketActivity("GeckoTerminal", null, "USD", BigDecimal.TEN, BigDecimal.ONE, twoMinutesBefore, null)
        // 120 s plus 60 s is under five minutes, so the activity comes back unchanged.
        assertSame(activity, activity.expire(snapshot, 60_000))
        val stale = activity.expire(snapshot, 180_001)
        // At 300.001 s both volume fields are cleared.
        assertEquals(listOf(null, null), listOf(stale.volume24h, stale.netVolume24h))
    }
}
