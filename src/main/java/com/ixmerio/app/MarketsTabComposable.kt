package com.ixmerio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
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
 * Implements the composable function type so it can be passed where a composable lambda is
 * expected. It holds state holders rather than their values, so each run reads the current values.
 */
private class MarketsTabComposable(
    private val model: ElevenViewModel,
    private val stocks: List<Stock>,
    private val watched: Set<StockId>,
    private val connection: MarketConnectionState,
    private val meteoraTokens: List<MeteoraMarketToken>,
    private val meteoraLoading: Boolean,
    private val meteoraError: String?,
    private val meteoraRoute: MeteoraRouteState,
    private val marketOverlay: MutableState<String?>,
    private val marketQuery: MutableState<MarketQuery>,
    private val meteoraWarmup: MeteoraMarketWarmup,
    private val watchlistOnly: MutableState<Boolean>,
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        // Reading through the delegate inside invoke makes this scope recompose when the query or
        // watchlist flag changes.
        val query by marketQuery
        val showWatchlistOnly by watchlistOnly
        val filterRequestNonce = meteoraRoute.filterRequestNonce
        // Remembered per state holder so the callback keeps one identity across recompositions
        // while the same holder is in use.
        val onOpenFilters = remember(marketOverlay) { { marketOverlay.value = "filters" } }
        val onQueryChange = remember(marketQuery) { { value: MarketQuery -> marketQuery.value = value } }
        // The bound references are rebuilt only when a different warmup instance arrives.
        val onChartRef = remember(meteoraWarmup) { meteoraWarmup::cachedChartFor }
        val onRefreshRef = remember(meteoraWarmup) { meteoraWarmup::refreshVisibleChart }
        val onVisibleChange = remember(meteoraRoute) { { shown: Boolean -> meteoraRoute.visible = shown } }
        val onTokenSelected = remember(meteoraRoute, meteoraWarmup) {
            { token: MeteoraMarketToken ->
                meteoraRoute.chart = meteoraWarmup.cachedChartFor(token)
                // A cached chart is shown at once; loading is flagged only when the cache has
                // nothing for this token.
                meteoraRoute.chartLoading = meteoraRoute.chart == null
                meteoraRoute.chartError = null
                meteoraRoute.description = null
                meteoraRoute.descriptionLoading = true
                // Every selection starts at the one-day range, whatever range the previous token
                // used.
                meteoraRoute.chartRange = ChartRange.ONE_DAY
                // The new token is stored only after its chart, error, description and range have
                // been reset.
                meteoraRoute.selectedToken = token
            }
        }

        MarketsTabContent(
            model = model,
            stocks = stocks,
            watched = watched,
            connection = connection,
            marketQuery = query,
            watchlistOnly = showWatchlistOnly,
            meteoraTokens = meteoraTokens,
            meteoraLoading = meteoraLoading,
            meteoraError = meteoraError,
            meteoraFilterRequestNonce = filterRequestNonce,
            onMeteoraOpenFilters = onOpenFilters,
            onMarketQueryChange = onQueryChange,
            onMeteoraCachedChartFor = onChartRef,
            onMeteoraRefreshVisibleChart = onRefreshRef,
            onMeteoraRouteChange = onVisibleChange,
            onMeteoraTokenSelected = onTokenSelected,
        )
    }
}
