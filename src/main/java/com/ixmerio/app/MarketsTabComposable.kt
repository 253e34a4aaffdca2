/*
 * Turns the markets tab's state holders into plain values and stable callbacks, then renders
 * MarketsTabContent with them. The query and watchlist flags are read through delegates, so a
 * change to either holder recomposes this function. Each callback is wrapped in remember, keyed on
 * the holder or object it writes, so it stays the same instance until that key changes. Picking a
 * Meteora token resets the route's chart and description fields before recording the selection.
 */
package com.ixmerio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.ixmerio.app.data.MeteoraMarketToken
import com.ixmerio.app.data.MeteoraMarketWarmup
import com.ixmerio.app.screens.MarketQuery
import com.ixmerio.core.stock.ChartRange
import com.ixmerio.core.stock.Stock
import com.ixmerio.core.stock.StockId

/**
 * The Stocks tab. It takes state holders rather than their values, so each run reads the current
 * values.
 */
@Composable
internal fun MarketsTabComposable(
    model: ElevenViewModel,
    stocks: List<Stock>,
    watched: Set<StockId>,
    connection: MarketConnectionState,
    meteoraTokens: List<MeteoraMarketToken>,
    meteoraLoading: Boolean,
    meteoraError: String?,
    meteoraRoute: MeteoraRouteState,
    marketOverlay: MutableState<String?>,
    marketQuery: MutableState<MarketQuery>,
    meteoraWarmup: MeteoraMarketWarmup,
    watchlistOnly: MutableState<Boolean>,
) {
    val query by marketQuery
    val showWatchlistOnly by watchlistOnly
    // The filter nonce is read from the route on each run and passed on as a plain value.
    val filterRequestNonce = meteoraRoute.filterRequestNonce
    val onOpenFilters = remember(marketOverlay) { { marketOverlay.value = "filters" } }
    val onQueryChange = remember(marketQuery) { { value: MarketQuery -> marketQuery.value = value } }
    val onChartRef = remember(meteoraWarmup) { meteoraWarmup::cachedChartFor }
    val onRefreshRef = remember(meteoraWarmup) { meteoraWarmup::refreshVisibleChart }
    val onVisibleChange = remember(meteoraRoute) { { shown: Boolean -> meteoraRoute.visible = shown } }
    // On a cache hit the chart shows at once and chartLoading is false; with no cached chart,
    // chart is null and chartLoading becomes true. Each selection clears the error and
    // description, marks the description as loading, and resets the range to one day.
    val onTokenSelected = remember(meteoraRoute, meteoraWarmup) {
        { token: MeteoraMarketToken ->
            meteoraRoute.chart = meteoraWarmup.cachedChartFor(token)
            meteoraRoute.chartLoading = meteoraRoute.chart == null
            meteoraRoute.chartError = null
            meteoraRoute.description = null
            meteoraRoute.descriptionLoading = true
            meteoraRoute.chartRange = ChartRange.ONE_DAY
            meteoraRoute.selectedToken = token
        }
    }

    // The Meteora select and retry callbacks are also built once per warmup object, like the
    // callbacks above.
    MarketsTabContent(
        model = model,
        stocks = stocks,
        watched = watched,
        connection = connection,
        query = query,
        watchlistOnly = showWatchlistOnly,
        meteoraTokens = meteoraTokens,
        meteoraLoading = meteoraLoading,
        meteoraError = meteoraError,
        meteoraFilterRequestNonce = filterRequestNonce,
        onFilter = onOpenFilters,
        onQueryChange = onQueryChange,
        onMeteoraSelect = remember(meteoraWarmup) { MeteoraRefreshIfStale(meteoraWarmup) },
        onMeteoraRetry = remember(meteoraWarmup) { MeteoraRequestRefresh(meteoraWarmup) },
        onMeteoraVisibilityChange = onVisibleChange,
        onMeteoraToken = onTokenSelected,
    )
}
