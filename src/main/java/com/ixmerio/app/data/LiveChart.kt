package com.ixmerio.app.data

import com.ixmerio.core.stock.ChartRange
import com.ixmerio.core.stock.StockId
import com.ixmerio.core.stock.StockPricePoint
import java.time.Instant

/** A price chart of one stock over one range, with the basis and currency its prices are in. */
data class LiveChart(
    val stockId: StockId,
    val range: ChartRange,
    val status: String,
    val currency: String,
    val basis: String?,
    val points: List<StockPricePoint>,
    val receivedAt: Instant?,
)
