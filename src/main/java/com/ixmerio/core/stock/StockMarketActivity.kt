package com.ixmerio.core.stock

import java.math.BigDecimal
import java.time.Instant

/** 24-hour trading activity of the token, with the source and scope it was measured in. */
data class StockMarketActivity(
    val source: String?,
    val scope: String?,
    val currencyCode: String?,
    val volume24h: BigDecimal?,
    val netVolume24h: BigDecimal?,
    val receivedAt: Instant?,
    val updatedAt: Instant?,
) {
    /**
     * Clears both volumes when the receipt, or the update time when there is one, is stale.
     * Returns this same instance when the activity is still fresh.
     */
    fun expire(snapshotAt: Instant, elapsedSinceSnapshotMillis: Long): StockMarketActivity =
        if (isReferenceDataFresh(receivedAt, snapshotAt, elapsedSinceSnapshotMillis) &&
            (updatedAt == null || isReferenceDataFresh(updatedAt, snapshotAt, elapsedSinceSnapshotMillis))
        ) this else copy(volume24h = null, netVolume24h = null)
}
