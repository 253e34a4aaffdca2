/*
 * Shows one stock's detail from the catalog, watch set and connection state collected from the
 * model. The chosen chart range is saved across recreation. While the stock is listed, a chart
 * request goes to the model whenever the stock id, the range or the listing changes. While in
 * composition the route registers the stock under the "detail" key of the visible ids and removes
 * that key when it leaves. Chart message and context are looked up by the stock and range pair.
 */
package com.ixmerio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixmerio.app.screens.StockDetailScreen
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import com.ixmerio.core.stock.ChartRange
import com.ixmerio.core.stock.StockId
import com.ixmerio.core.stock.flow.OrderSide

/**
 * The stock detail route: the stock as the catalog has it, with the chart of the chosen range,
 * which the model loads when the range changes. The stock counts as shown, so the stream sends
 * its chart.
 */
@Composable
internal fun StockDetailRoute(model: ElevenViewModel, stockId: StockId) {
    val stocks by model.repository.catalog.collectAsStateWithLifecycle()
    val watched by model.watched.collectAsStateWithLifecycle()
    val connection by model.connection.collectAsStateWithLifecycle()
    var range by rememberSaveable { mutableStateOf(ChartRange.ONE_DAY) }
    // Looked up on every recomposition, so a catalog update that drops the stock switches to the
    // fallback view.
    val stock = stocks.firstOrNull { it.id == stockId }
    val listed = stock != null
    // Keyed on listed as well, so a stock that reaches the catalog later gets its chart request
    // then; nothing is asked while it is missing.
    LaunchedEffect(stockId, range, listed) { if (listed) model.showChart(stockId, range) }
    DisposableEffect(model, stockId) {
        // Its own key, so leaving removes only this entry and not ids registered under other keys.
        model.setVisibleStockIds("detail", setOf(stockId))
        onDispose { model.removeVisibleStockIds("detail") }
    }
    if (stock == null) {
        Column(Modifier.fillMaxSize().background(WalletStyle.background).padding(horizontal = rd(20f))) {
            Box(Modifier.padding(vertical = rd(8f)).size(rd(40f)).clip(CircleShape).clickable(role = Role.Button) { model.stockFlow.goBack() }
                .semantics { contentDescription = "Back" }, contentAlignment = Alignment.Center) { RefIcon("back", 22f) }
            // A null catalog means it is still loading; a loaded catalog without this id means the
            // stock is not listed.
            RefText(if (connection.catalog == null) "Loading stock…" else "This stock is not listed", 16f, P.muted)
        }
        // Nothing more is drawn without a stock.
        return
    }
    // Each range of the same stock is its own key, so after a range change the message and context
    // for the old range are not shown.
    val key = stockId to range
    StockDetailScreen(
        stock = stock,
        watched = stockId in watched,
        range = range,
        onRangeChange = { range = it },
        chartMessage = connection.chartMessages[key],
        chartContext = connection.chartContexts[key],
        onBack = { model.stockFlow.goBack() },
        onWatch = { model.toggleWatch(stockId) },
        onBuy = { model.stockFlow.order(stockId, OrderSide.BUY) },
        onSell = { model.stockFlow.order(stockId, OrderSide.SELL) },
    )
}
