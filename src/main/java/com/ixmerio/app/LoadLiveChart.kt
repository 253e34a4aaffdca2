/*
 * Fetches one chart for the given range, wrapping the raw id string in StockId before calling the
 * client.
 */
package com.ixmerio.app

import com.ixmerio.app.data.LiveChart
import com.ixmerio.app.data.LiveMarketDataClient
import com.ixmerio.core.stock.ChartRange
import com.ixmerio.core.stock.StockId

internal suspend fun loadLiveChart(
    client: LiveMarketDataClient,
    stockId: String,
    range: ChartRange,
): LiveChart = client.chart(StockId(stockId), range)
