/*
 * Holds a stock list with a per-id lookup map; only same-module code can construct it.
 */
package com.ixmerio.core.stock

class PreparedStockCatalog internal constructor(
  internal val repositoryKey: Any,
  internal val generation: Long,
  internal val baseList: List<Stock>,
  val stocks: List<Stock>,
  internal val index: Map<StockId, Stock>,
)
