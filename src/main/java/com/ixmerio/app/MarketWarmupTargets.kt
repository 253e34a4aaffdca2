package com.ixmerio.app

import com.ixmerio.app.data.LiveInstrument
import com.ixmerio.core.stock.ChartRange
import com.ixmerio.core.stock.StockId

/** Chart targets to prewarm for the given instruments. */
internal fun marketWarmupTargets(
    instruments: List<LiveInstrument>,
): List<Pair<StockId, ChartRange>> = marketPrewarmTargets(instruments)
