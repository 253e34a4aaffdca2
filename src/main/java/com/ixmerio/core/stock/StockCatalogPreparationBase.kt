package com.ixmerio.core.stock

/** Prepared stock list with an ID index, tagged with the repository key and generation it was built from. */
class StockCatalogPreparationBase internal constructor(
    internal val repositoryKey: Any,
    internal val generation: Long,
    val stockList: List<Stock>,
    internal val index: Map<StockId, Stock>,
) {
    /**
     * Returns null when no stock has this ID; the lookup uses only the index, not stockList.
     */
    fun getStock(id: StockId): Stock? = index[id]
}
