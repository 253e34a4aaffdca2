package com.ixmerio.core.stock

import java.math.BigDecimal
import java.time.Instant

data class StockStatistics(
    val reference: StockStatisticsReference?,
)

enum class StockMetricKey { MARKET_CAPITALIZATION, LIQUIDITY, HOLDER_COUNT, ORGANIC_SCORE }

data class StockMetricData(
    val value: BigDecimal?,
    val receivedAt: Instant?,
)

/** Statistics as the source reported them, each metric with its own receipt time. */
data class StockStatisticsReference(
    val metrics: Map<StockMetricKey, StockMetricData>,
    val updatedAt: Instant?,
) {
    /**
     * Clears the value of every stale metric; a stale updatedAt makes every metric stale. Returns
     * this same instance when nothing was cleared.
     */
    fun expire(snapshotAt: Instant, elapsedSinceSnapshotMillis: Long): StockStatisticsReference {
        val referenceFresh = updatedAt == null ||
            isReferenceDataFresh(updatedAt, snapshotAt, elapsedSinceSnapshotMillis)
        var changed = false
        val visible = metrics.mapValues { (_, metric) ->
            if (metric.value == null ||
                referenceFresh && isReferenceDataFresh(metric.receivedAt, snapshotAt, elapsedSinceSnapshotMillis)
            ) metric else metric.copy(value = null).also { changed = true }
        }
        return if (changed) copy(metrics = visible) else this
    }

    fun toStatistics(): StockStatistics = StockStatistics(reference = this)
}
