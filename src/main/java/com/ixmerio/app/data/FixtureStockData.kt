package com.ixmerio.app.data

import com.ixmerio.app.screens.PrimaryStockRow
import com.ixmerio.core.stock.Stock
import com.ixmerio.core.stock.StockId

/**
 * Rows for a build without live market data (BuildConfig.LIVE_MARKET_DATA false): the stocks as
 * they are, with no market type and only the volumes the stocks carry.
 */
class FixtureStockData {
    fun rows(stocks: List<Stock>, watched: Set<StockId>): List<PrimaryStockRow> =
        stocks.map { PrimaryStockRow(it, watched = it.id in watched) }
}
