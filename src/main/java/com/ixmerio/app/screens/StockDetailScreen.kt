/*
 * Renders one stock's detail page as a single vertically scrolling column. Top to bottom it holds
 * a back-and-watch toolbar, the logo and name, the price and change, a chart box, the range tabs,
 * four activity and statistics rows, and optional Buy and Sell buttons. The screen holds no state
 * of its own: the range, the watched flag and the chart message come from the caller, and every
 * tap goes out through a callback. The tabs and chart change only after the caller recomposes with
 * the new range. PriceChart scales each point into the canvas, using ChartTimeDomain for x and the
 * price's place between the minimum and maximum for y.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import com.ixmerio.core.stock.ChartRange
import com.ixmerio.core.stock.Stock
import com.ixmerio.core.stock.StockMetricKey
import com.ixmerio.core.stock.StockPricePoint

/**
 * The ranges in tab order, each paired with its label. The tab row iterates this list, so its
 * order is the on-screen order, and a range missing here gets no tab.
 */
private val chartRanges = listOf(
    ChartRange.ONE_HOUR to "1H", ChartRange.ONE_DAY to "1D", ChartRange.ONE_WEEK to "1W",
    ChartRange.ONE_MONTH to "1M", ChartRange.YEAR_TO_DATE to "YTD",
)

/**
 * One stock: its price and change, the chart of the chosen range (or what the chart's state says,
 * such as loading or unavailable), the range tabs, its 24-hour activity and statistics, and Buy.
 */
@Composable
fun StockDetailScreen(
    stock: Stock,
    watched: Boolean,
    range: ChartRange,
    onRangeChange: (ChartRange) -> Unit,
    chartMessage: String?,
    chartContext: DetailChartContext?,
    onBack: () -> Unit,
    onWatch: () -> Unit,
    onBuy: (() -> Unit)?,
    onSell: (() -> Unit)? = null,
) {
    // A range with no entry in charts gives an empty list, which falls through to the message
    // branch of the chart box.
    val points = stock.charts[range].orEmpty()
    Column(Modifier.fillMaxSize().background(WalletStyle.background).verticalScroll(rememberScrollState()).padding(horizontal = rd(20f))) {
        Row(Modifier.fillMaxWidth().height(rd(56f)), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(rd(40f)).clip(CircleShape).clickable(role = Role.Button, onClick = onBack)
                .semantics { contentDescription = "Back" }, contentAlignment = Alignment.Center) { RefIcon("back", 22f) }
            RefText(stock.symbol, 18f, WalletStyle.white, FontWeight.SemiBold, modifier = Modifier.weight(1f).padding(start = rd(8f)))
            // Both the star glyph and the accessibility label follow watched, so they change only
            // when the caller passes the new value after onWatch.
            Box(Modifier.size(rd(40f)).clickable(role = Role.Button, onClick = onWatch)
                .semantics { contentDescription = if (watched) "Unwatch ${stock.symbol}" else "Watch ${stock.symbol}" },
                contentAlignment = Alignment.Center) { RefText(if (watched) "★" else "☆", 22f, if (watched) P.amber else P.muted) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            StockLogo(stock, 52f)
            Spacer(Modifier.width(rd(12f)))
            RefText(stock.name, 17f, P.muted, maxLines = 2)
        }
        Spacer(Modifier.height(rd(16f)))
        RefText(stockPrice(stock.quote.price), 40f, WalletStyle.white, FontWeight.Bold)
        // The sign comes from signum and the magnitude from abs, so stockPrice never sees a
        // negative. For example, -1.25 becomes "−", then stockPrice of 1.25, then " · ". With no
        // changeAmount the prefix is empty and only the percent shows.
        val change = stock.quote.changeAmount?.let { (if (it.signum() < 0) "−" else "+") + stockPrice(it.abs()) + " · " }.orEmpty()
        RefText(change + stockPercent(stock.quote.changePercent), 16f, changeColor(stock.quote.changePercent))
        Spacer(Modifier.height(rd(20f)))
        // The description counts the points even when there are too few to draw a line.
        Box(Modifier.fillMaxWidth().height(rd(220f)).semantics { contentDescription = "Price chart, ${points.size} points" },
            contentAlignment = Alignment.Center) {
            // A line needs at least two points. PriceChart's first, last, minOf and maxOf would
            // also throw on an empty list, so this guard keeps empty input away from it.
            if (points.size >= 2) PriceChart(points) else RefText(chartMessage ?: "Loading chart…", 14f, P.muted)
        }
        // The note line is composed only when a chart context is given, and it sits under the
        // chart box.
        chartContext?.let { RefText(it.note, 13f, P.muted, modifier = Modifier.padding(top = rd(6f))) }
        Spacer(Modifier.height(rd(12f)))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Each tab compares its range with the current one to set its background, text colour
            // and selected state. Tapping the already selected tab still calls onRangeChange.
            chartRanges.forEach { (item, label) ->
                Box(Modifier.height(rd(34f)).clip(CircleShape).background(if (item == range) WalletStyle.cream else WalletStyle.circle)
                    .semantics { selected = item == range }.clickable(role = Role.Tab) { onRangeChange(item) }
                    .padding(horizontal = rd(14f)), contentAlignment = Alignment.Center) {
                    RefText(label, 14f, if (item == range) WalletStyle.ink else WalletStyle.white)
                }
            }
        }
        Spacer(Modifier.height(rd(24f)))
        // A missing statistics, reference or metrics level collapses to an empty map, so each
        // lookup below gives null and compactUsd receives null for that row.
        val metrics = stock.statistics?.reference?.metrics.orEmpty()
        // The four rows always appear in this fixed order, whether or not their values are known.
        listOf(
            "24h volume" to compactUsd(stock.activity?.volume24h),
            "24h net volume" to compactUsd(stock.activity?.netVolume24h),
            "Market cap" to compactUsd(metrics[StockMetricKey.MARKET_CAPITALIZATION]?.value),
            "Liquidity" to compactUsd(metrics[StockMetricKey.LIQUIDITY]?.value),
        ).forEach { (label, value) ->
            Row(Modifier.fillMaxWidth().padding(vertical = rd(8f))) {
                RefText(label, 15f, P.muted, modifier = Modifier.weight(1f))
                RefText(value, 15f)
            }
        }
        // Buy is hidden, not disabled, when the caller passes null.
        if (onBuy != null) {
            Spacer(Modifier.height(rd(20f)))
            Box(Modifier.fillMaxWidth().height(rd(52f)).clip(CircleShape).background(P.lime).clickable(role = Role.Button, onClick = onBuy),
                contentAlignment = Alignment.Center) { RefText("Buy ${stock.symbol}", 17f, P.background, FontWeight.SemiBold) }
        }
        // onSell defaults to null, so Sell appears only when the caller supplies a handler.
        if (onSell != null) {
            Spacer(Modifier.height(rd(12f)))
            Box(Modifier.fillMaxWidth().height(rd(52f)).clip(CircleShape).background(P.chip).clickable(role = Role.Button, onClick = onSell),
                contentAlignment = Alignment.Center) { RefText("Sell ${stock.symbol}", 17f, P.white, FontWeight.SemiBold) }
        }
        Spacer(Modifier.height(rd(40f)))
    }
}

/** The points as a line over their time span, lime when the range ends higher than it began. */
@Composable
private fun PriceChart(points: List<StockPricePoint>) {
    // The time span runs from the first point's timestamp to the last's, so the list is taken as
    // time-ordered. The x coordinate is domain.fraction of the timestamp times the canvas width.
    val domain = ChartTimeDomain(points.first().timestamp, points.last().timestamp)
    // The price extremes are taken as Doubles for the vertical scaling below.
    val low = points.minOf { it.price.toDouble() }
    val high = points.maxOf { it.price.toDouble() }
    // The comparison uses >=, so a range that ends exactly where it began is drawn lime.
    val color = if (points.last().price >= points.first().price) P.lime else P.pink
    Canvas(Modifier.fillMaxSize()) {
        val path = Path()
        points.forEachIndexed { index, point ->
            val y = if (high == low) 0.5f else ((high - point.price.toDouble()) / (high - low)).toFloat()
            val at = Offset(domain.fraction(point.timestamp) * size.width, y * size.height)
            // The first point starts the path and every later point extends it with a straight
            // segment.
            if (index == 0) path.moveTo(at.x, at.y) else path.lineTo(at.x, at.y)
        }
        // The stroke width is multiplied by density, so the line stays about 2.5 dp thick on any
        // screen.
        drawPath(path, color, style = Stroke(width = 2.5f * density, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}
