/*
 * Chart prewarm targets are the market prewarm targets, one stock and chart range pair per entry,
 * returned unchanged.
 */
package com.ixmerio.app

import com.ixmerio.app.data.LiveInstrument
import com.ixmerio.core.stock.ChartRange
import com.ixmerio.core.stock.StockId

internal fun chartPrewarmTargets(instruments: List<LiveInstrument>): List<Pair<StockId, ChartRange>> =
    marketPrewarmTargets(instruments)
