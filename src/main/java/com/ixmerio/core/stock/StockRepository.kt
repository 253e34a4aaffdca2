package com.ixmerio.core.stock

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the published stock catalog. A catalog is prepared against a base taken from this
 * repository and published only while no other catalog was published since that base.
 */
class StockRepository {
    private val key = Any()
    private var generation = 0L
    private var index: Map<StockId, Stock> = emptyMap()
    private val mutableCatalog = MutableStateFlow<List<Stock>>(emptyList())
    val catalog: StateFlow<List<Stock>> = mutableCatalog.asStateFlow()

    @Synchronized
    fun preparationBase(): StockCatalogPreparationBase =
        StockCatalogPreparationBase(key, generation, mutableCatalog.value, index)

    fun prepareCatalog(stocks: List<Stock>, base: StockCatalogPreparationBase): PreparedStockCatalog {
        require(base.repositoryKey === key) { "The preparation base belongs to another repository." }
        // If an id repeats, the index keeps the last stock.
        return PreparedStockCatalog(key, base.generation, base.stockList, stocks, stocks.associateBy { it.id })
    }

    /** Returns false, publishing nothing, when the catalog was prepared from an outdated base. */
    @Synchronized
    fun publish(prepared: PreparedStockCatalog): Boolean {
        if (prepared.repositoryKey !== key || prepared.generation != generation) return false
        generation += 1
        index = prepared.index
        mutableCatalog.value = prepared.stocks
        return true
    }
}
