/*
 * Builds three results from a fresh catalog: a by-stock-id lookup, the ids whose quote basis or
 * currency differs from the previous lookup, and whether the chart's top-level state can be
 * reused.
 */
package com.ixmerio.app

import com.ixmerio.app.data.LiveCatalog
import com.ixmerio.app.data.LiveInstrument
import com.ixmerio.core.stock.StockId

/** Market indexes and catalog replacement shape. */
fun catalogIndexes(
    catalog: LiveCatalog,
    warmRows: List<LiveInstrument>,
    oldByStockId: Map<StockId, LiveInstrument>,
): Triple<Map<StockId, LiveInstrument>, Set<StockId>, Boolean> {
    val next = catalog.instruments.associateBy { it.stock.id }
    val changedQuoteBasisIds = catalog.instruments
        .filter { next ->
            val old = oldByStockId[next.stock.id] ?: return@filter false
            old.quoteBasis != next.quoteBasis || old.stock.quote.currencyCode != next.stock.quote.currencyCode
        }
        .map { it.stock.id }
        .toSet()
    val canReuseChartTopLevel = hasSameMarketListings(warmRows, catalog.instruments)
    return Triple(next, changedQuoteBasisIds, canReuseChartTopLevel)
}
