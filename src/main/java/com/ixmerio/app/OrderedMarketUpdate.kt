/*
 * Wraps catalog, chart and stream transport events in one sealed type so they can be handled in
 * one sequence with an exhaustive when.
 */
package com.ixmerio.app

import com.ixmerio.app.data.LiveCatalog
import com.ixmerio.app.data.LiveChart
import com.ixmerio.app.data.MarketStreamEvent

internal sealed interface OrderedMarketUpdate {
    data class Catalog(val value: LiveCatalog) : OrderedMarketUpdate
    data class Chart(val value: LiveChart) : OrderedMarketUpdate
    data class Transport(val value: MarketStreamEvent) : OrderedMarketUpdate
}
