/*
 * Builds the markets tab from the view model's stocks and watch set and hands them, together with
 * the query, Meteora token state and callbacks, to MarketsScreen. Rows come from live data when
 * model.isLive is true and from fixtures otherwise. The model's methods are remembered per model
 * instance, so MarketsScreen gets the same function references across recompositions.
 */
package com.ixmerio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixmerio.app.data.MeteoraMarketToken
import com.ixmerio.app.screens.MarketQuery
import com.ixmerio.app.screens.MarketsScreen
import com.ixmerio.core.stock.Stock
import com.ixmerio.core.stock.StockId

@Composable
internal fun MarketsTabContent(
    model: ElevenViewModel,
    stocks: List<Stock>,
    watched: Set<StockId>,
    connection: MarketConnectionState,
    query: MarketQuery,
    watchlistOnly: Boolean,
    meteoraTokens: List<MeteoraMarketToken>,
    meteoraLoading: Boolean,
    meteoraError: String?,
    meteoraFilterRequestNonce: Int,
    onFilter: () -> Unit,
    onQueryChange: (MarketQuery) -> Unit,
    onMeteoraSelect: () -> Unit,
    onMeteoraRetry: () -> Unit,
    onMeteoraVisibilityChange: (Boolean) -> Unit,
    onMeteoraToken: (MeteoraMarketToken) -> Unit,
) {
    val connectionCatalog = connection.catalog
    // The catalog is a key even though the block never reads it, so a new catalog reruns liveRows
    // while stocks and watched stay unchanged.
    val rows = remember(model, stocks, watched, connectionCatalog) {
        if (model.isLive) model.liveRows(stocks, watched) else model.fixtures.rows(stocks, watched)
    }
    // Keyed on model only, this reference changes only when a different model arrives.
    val openStock = remember(model) { model::openStock }
    val toggleWatch = remember(model) { model::toggleWatch }
    // No message outside live mode; an empty one while the first catalog is still loading.
    val connectionMessage = if (!model.isLive) null else if (
        connection.catalog == null && !connection.offline && !connection.refreshFailed
    ) "" else connection.message
    val setVisibleStockIds = remember(model) { model::setVisibleStockIds }
    // Page positions reported by the screen are passed straight to the model's setVisibleStockIds.
    MarketsScreen(
        stocks = rows,
        onOpen = openStock,
        onWatch = toggleWatch,
        onFilter = onFilter,
        connectionMessage = connectionMessage,
        null,
        onPagePositions = setVisibleStockIds,
        marketQuery = query,
        watchlistOnly = watchlistOnly,
        onMarketQueryChange = onQueryChange,
        meteoraTokens = meteoraTokens,
        meteoraLoading = meteoraLoading,
        meteoraError = meteoraError,
        onMeteoraRetry = onMeteoraRetry,
        onMeteoraTokenSelect = onMeteoraSelect,
        onMeteoraVisibilityChange = onMeteoraVisibilityChange,
        onOpenMeteoraToken = onMeteoraToken,
        meteoraFilterRequestNonce = meteoraFilterRequestNonce,
    )
}
