/*
 * Splits a stock id and range key into one live chart fetch; any failure propagates to the caller.
 */
package com.ixmerio.app

import com.ixmerio.app.data.LiveChart
import com.ixmerio.app.data.LiveMarketDataClient
import com.ixmerio.core.stock.ChartRange
import com.ixmerio.core.stock.StockId

internal suspend fun prewarmChartRequest(
    dataClient: LiveMarketDataClient,
    key: Pair<StockId, ChartRange>,
): LiveChart = dataClient.chart(key.first, key.second)
