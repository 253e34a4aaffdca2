/*
 * Builds the rows of a live stock list, reusing row objects from the previous call when nothing
 * they show has changed, and returns the very same list when no row differs. The instance keeps
 * the last result and an index of it by stock id between calls.
 */
package com.ixmerio.app

import com.ixmerio.app.data.LiveInstrument
import com.ixmerio.app.screens.PrimaryStockRow
import com.ixmerio.core.stock.Stock
import com.ixmerio.core.stock.StockId

class LiveMarketRowsCache {
    private var sourceRows: List<PrimaryStockRow> = emptyList()
    private var rowsById: Map<StockId, PrimaryStockRow> = emptyMap()

    fun select(
        stocks: List<Stock>,
        metadata: Map<StockId, LiveInstrument>,
        watchedIds: Set<StockId>,
        cachedQuoteIds: Set<StockId>,
    ): List<PrimaryStockRow> {
        // A length change alone forces a new list, even if every remaining row is reused.
        var changed = stocks.size != sourceRows.size
        val refreshedRows = stocks.mapIndexed { index, stock ->
            val instrument = metadata[stock.id]
            // The quoteBasis check comes first, so it wins over any provider; missing metadata
            // falls through to the last label.
            val marketType = when {
                instrument?.quoteBasis == "underlying_share_reference" -> "Share price"
                instrument?.provider == "backpack" -> "USDC · BP"
                instrument?.provider == "prestocks" -> "PreStocks"
                instrument?.provider == "robinhood" -> "Robinhood"
                else -> "xStocks"
            }
            val watched = stock.id in watchedIds
            // Reuse needs the identical Stock instance, not merely an equal one, plus the same
            // label and watched flag.
            val row = rowsById[stock.id]
                ?.takeIf { candidate ->
                    candidate.stock === stock &&
                        candidate.ageLabel == marketType &&
                        candidate.watched == watched
                }
                ?: PrimaryStockRow(
                    stock = stock,
                    ageLabel = marketType,
                    volume24h = stock.activity?.volume24h,
                    netVolume24h = stock.activity?.netVolume24h,
                    watched = watched,
                )
            // Order counts: the same rows in a new order still count as a change.
            if (sourceRows.getOrNull(index) !== row) changed = true
            row
        }
        // Same list instance when every row was reused in place.
        if (!changed) return sourceRows
        sourceRows = refreshedRows
        // If stocks holds a duplicate id, associateBy keeps the last row for it.
        rowsById = refreshedRows.associateBy { it.stock.id }
        return refreshedRows
    }
}
