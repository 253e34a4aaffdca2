/*
 * Turns a live catalog into prepared stock models. Each instrument is projected with its prepared
 * base stock, its changed and cached flags, timing values and chart history, and then the
 * repository prepares the whole batch. The expiry cache is passed to each projection and then
 * pruned to the current ids.
 */
package com.ixmerio.app

import com.ixmerio.app.data.LiveCatalog
import com.ixmerio.app.data.LiveChart
import com.ixmerio.app.data.LiveInstrument
import com.ixmerio.app.data.RobinhoodCatalogMerge
import com.ixmerio.core.stock.ChartRange
import com.ixmerio.core.stock.PreparedStockCatalog
import com.ixmerio.core.stock.Stock
import com.ixmerio.core.stock.StockCatalogPreparationBase
import com.ixmerio.core.stock.StockId

/** Projects the catalog onto stocks, prepares them and merges the result into the known stock models. */
fun ElevenViewModel.prepareCatalogStocks(
    catalog: LiveCatalog,
    nextByStockId: Map<StockId, LiveInstrument>,
    preparationBase: StockCatalogPreparationBase,
    oldStockModels: Map<StockId, Stock>,
    changedIds: Set<StockId>,
    catalogMerge: RobinhoodCatalogMerge,
    wallNow: Long,
    elapsedNow: Long,
    chartHistory: Map<Pair<StockId, ChartRange>, LiveChart>,
    chartProviderReceivedAt: Map<Pair<StockId, ChartRange>, Long>,
): Pair<PreparedStockCatalog, Map<StockId, Stock>> {
    val canonicalStocks = catalog.instruments.map { instrument ->
        projectCatalogStock(
            instrument,
            preparationBase.getStock(instrument.stock.id),
            instrument.stock.id in changedIds,
            instrument.stock.id in catalogMerge.cachedIds,
            catalog.receivedAt,
            elapsedNow,
            wallNow,
            chartHistory,
            chartProviderReceivedAt,
            catalogExpiryCache,
        )
    }
    // Entries for instruments that have left the catalog are dropped here, so the cache does not
    // keep growing.
    catalogExpiryCache.retain(nextByStockId.keys)

    val prepared = repository.prepareCatalog(canonicalStocks, preparationBase)
    val nextModels = prepared.stocks.associateBy { it.id }
    // On a duplicate key the right-hand map wins. Fresh models replace old ones, and stocks that
    // are no longer in the catalog keep their old model.
    return prepared to oldStockModels + nextModels
}
