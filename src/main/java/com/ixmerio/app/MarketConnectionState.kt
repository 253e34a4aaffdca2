/*
 * Holds the UI-facing state of the market data connection: the loaded catalog, a status message,
 * the offline and refresh-failure flags, and per-chart messages and contexts.
 */
package com.ixmerio.app

import com.ixmerio.app.data.LiveCatalog
import com.ixmerio.app.screens.DetailChartContext
import com.ixmerio.core.stock.ChartRange
import com.ixmerio.core.stock.StockId

/**
 * Chart maps are keyed by a stock id paired with a chart range.
 */
data class MarketConnectionState(
  val catalog: LiveCatalog? = null,
  val message: String = "Connecting to market data\u2026",
  val offline: Boolean = false,
  val refreshFailed: Boolean = false,
  public final val chartMessages: Map<Pair<StockId, ChartRange>, String> = emptyMap(),
  public final val chartContexts: Map<Pair<StockId, ChartRange>, DetailChartContext> = emptyMap(),
)
