/*
 * Bundles a LiveCatalog with a set of StockId values held as cachedIds.
 */
package com.ixmerio.app.data

import com.ixmerio.core.stock.StockId

data class RobinhoodCatalogMerge(
    val catalog: LiveCatalog,
    val cachedIds: Set<StockId>,
)
