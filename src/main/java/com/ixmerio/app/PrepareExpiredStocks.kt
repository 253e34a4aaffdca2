/*
 * Applies expiry to every stock of a prepared catalog using quote, snapshot and restored chart
 * receipt times, then reapplies cached quotes for preserved short-interval stocks. Returns null
 * when nothing changed, otherwise a catalog rebuilt by the repository.
 */
package com.ixmerio.app

import com.ixmerio.app.data.LiveCatalog
import com.ixmerio.app.data.LiveInstrument
import com.ixmerio.core.stock.ChartRange
import com.ixmerio.core.stock.PreparedStockCatalog
import com.ixmerio.core.stock.StockCatalogPreparationBase
import com.ixmerio.core.stock.StockId

internal fun ElevenViewModel.prepareExpiredStocks(
    base: StockCatalogPreparationBase,
    instruments: Map<StockId, LiveInstrument>,
    catalog: LiveCatalog,
    expiryReceivedAtElapsed: Long,
    expiryReceivedAtWall: Long,
    restoredChartReceipts: Map<Pair<StockId, ChartRange>, Long>,
    preservedShortIntervalStocks: Set<StockId>,
    nowMs: Long,
): PreparedStockCatalog? {
    // Keeps order and size so results match base.stockList by index; an equal but new instance
    // still counts as changed below.
    val expired = base.stockList.map { stock ->
        val quoteReceivedAt = instruments[stock.id]?.quoteReceivedAt
        expireMarketStock(
            stock = stock,
            quoteReceivedAt = quoteReceivedAt,
            snapshotAt = catalog.receivedAt,
            elapsedMillis = expiryReceivedAtElapsed,
            nowElapsed = expiryReceivedAtWall,
            chartReceivedElapsed = restoredChartReceipts,
        ).let { stockAfterExpiry ->
            if (stock.id in preservedShortIntervalStocks) {
                restoreCachedRobinhoodQuote(stock, stockAfterExpiry, quoteReceivedAt, nowMs)
            } else {
                stockAfterExpiry
            }
        }
    }
    // Nothing expired: every stock is still the same instance.
    if (expired.indices.all { expired[it] === base.stockList[it] }) return null

    // Reached only when at least one stock came back as a different instance.
    return repository.prepareCatalog(expired, base)
}
