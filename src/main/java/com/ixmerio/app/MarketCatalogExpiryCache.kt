/*
 * Caches, per stock id, the result of expireMarketStock for a live instrument. Each expire call
 * packs the staleness of quote, metrics and market activity into an integer mask. The cached stock
 * is reused only while both the source Stock object and that mask are unchanged. Callers prune
 * entries for stocks that are gone with retain.
 */
package com.ixmerio.app

import com.ixmerio.app.data.LiveInstrument
import com.ixmerio.core.stock.Stock
import com.ixmerio.core.stock.StockId
import com.ixmerio.core.stock.StockMarketActivity
import com.ixmerio.core.stock.StockMetricData
import com.ixmerio.core.stock.StockMetricKey
import com.ixmerio.core.stock.StockStatistics
import com.ixmerio.core.stock.StockStatisticsReference
import com.ixmerio.core.stock.isReferenceDataFresh
import java.time.Instant

class MarketCatalogExpiryCache {
  private val entries: LinkedHashMap<StockId, Entry> = LinkedHashMap<StockId, Entry>()

  /**
   * Drops the cached entry of every stock whose id is not in the given set; an empty set clears
   * the cache.
   */
  public fun retain(ids: Set<StockId>) {
    this.entries.keys.retainAll(ids)
  }

  public fun expire(instrument: LiveInstrument, snapshotAt: Instant): Stock {
    val source: Stock = instrument.stock
    // Bit 0: stale quote, bits 1..: stale metrics by key ordinal, 0x100: stale market activity
    var expiry: Int = 0
    if (!isReferenceDataFresh(instrument.quoteReceivedAt, snapshotAt, 0L)) {
      expiry = 1
    }

    val statistics: StockStatistics? = source.statistics
    if (statistics != null) {
      val reference: StockStatisticsReference? = statistics.reference
      if (reference != null) {
        val updatedAt: Instant? = reference.updatedAt
        // A reference without updatedAt counts as fresh, so only each metric's own receivedAt
        // decides.
        val statisticsFresh: Boolean = updatedAt == null || isReferenceDataFresh(updatedAt, snapshotAt, 0L)

        for (entry in reference.metrics.entries) {
          val key: StockMetricKey = entry.key
          val value: StockMetricData = entry.value
          // Metrics with a null value never set a bit; for example, a stale metric with key
          // ordinal 2 sets bit 3, which has the value 8.
          if (value.value != null && (!statisticsFresh || !isReferenceDataFresh(value.receivedAt, snapshotAt, 0L))) {
            expiry = expiry or (1 shl (key.ordinal + 1))
          }
        }
      }
    }

    val activity: StockMarketActivity? = source.activity
    if (activity != null) {
      val activityUpdatedAt: Instant? = activity.updatedAt
      // Activity staleness counts only when at least one volume figure is present; a stale
      // receivedAt or a stale non-null updatedAt then sets 0x100.
      if ((activity.volume24h != null || activity.netVolume24h != null) &&
        (!isReferenceDataFresh(activity.receivedAt, snapshotAt, 0L) ||
          activityUpdatedAt != null && !isReferenceDataFresh(activityUpdatedAt, snapshotAt, 0L))
      ) {
        expiry = expiry or 0x100
      }
    }

    val previous: Entry? = this.entries[source.id]
    // Reuse requires the identical source instance, not just an equal one, so any new Stock object
    // forces a recompute.
    if (previous != null && previous.source === source && previous.expiry == expiry) {
      return previous.stock
    }
    val stock: Stock = expireMarketStock(source, instrument.quoteReceivedAt, snapshotAt, 0L, 0L, emptyMap())
    this.entries[source.id] = Entry(source, expiry, stock)
    return stock
  }

  private data class Entry(
    val source: Stock,
    val expiry: Int,
    val stock: Stock,
  )
}
