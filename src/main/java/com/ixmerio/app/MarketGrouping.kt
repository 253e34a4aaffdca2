package com.ixmerio.app

import com.ixmerio.core.stock.ChartRange
import com.ixmerio.core.stock.StockId

/** Groups warmup targets by the part of the stock id before the first ':'. */
internal class MarketGrouping(
    private val startupTargets: Iterable<Pair<StockId, ChartRange>>,
) : Grouping<Pair<StockId, ChartRange>, String> {
    override fun sourceIterator(): Iterator<Pair<StockId, ChartRange>> =
        startupTargets.iterator()

    /**
     * An id without ':' keys on the whole id, so "X:Y" groups under "X" and "X" under itself.
     */
    override fun keyOf(element: Pair<StockId, ChartRange>): String =
        element.first.value.substringBefore(':')
}
