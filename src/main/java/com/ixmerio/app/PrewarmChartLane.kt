/*
 * Prewarms charts sequentially in list order, polling every 150 ms before each key until no chart
 * is active.
 */
package com.ixmerio.app

import com.ixmerio.core.stock.ChartRange
import com.ixmerio.core.stock.StockId
import kotlinx.coroutines.delay

internal suspend fun prewarmChartLane(lane: List<Pair<StockId, ChartRange>>, viewModel: ElevenViewModel) {
    for (key in lane) {
        // Warmup waits while a chart is active.
        while (viewModel.activeChart != null) delay(150)
        viewModel.prewarmChart(key)
    }
}
