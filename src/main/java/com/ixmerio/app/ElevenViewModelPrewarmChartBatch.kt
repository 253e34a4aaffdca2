/*
 * Splits the chart prewarm targets into lanes and launches one coroutine per lane in the receiving
 * scope.
 */
package com.ixmerio.app

import com.ixmerio.core.stock.ChartRange
import com.ixmerio.core.stock.StockId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.prewarmChartBatch(
    viewModel: ElevenViewModel,
    targets: List<Pair<StockId, ChartRange>>,
) {
    // Targets share a lane when their stock ids match up to the first colon; an id without a colon
    // is keyed by the whole id.
    val lanes = targets.groupBy { (stockId, _) ->
        stockId.value.substringBefore(':')
    }
    lanes.values.forEach { lane ->
        launch { prewarmChartLane(lane, viewModel) }
    }
}
