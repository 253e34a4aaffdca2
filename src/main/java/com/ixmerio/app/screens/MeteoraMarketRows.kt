/*
 * Compose UI for a Meteora token market list and a token detail screen, plus the pure helpers that
 * filter, sort and format their data. selectMeteoraMarketTokens narrows the token list by search
 * terms and 24-hour movement, then orders it by the chosen MarketSort. MeteoraMarketControlsDialog
 * is where the user picks those settings; it holds no state and hands each change back through
 * callbacks. Market rows and the detail screen both format volume with meteoraUsdVolume and colour
 * change with meteoraChangeColor, so the two screens agree. The detail screen stacks a header over
 * a LazyColumn of volume, trend chart with range tabs, stats and description items; the chart
 * sorts points by time, pads the price bounds with paddedChartBounds and maps time to x and price
 * to y.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixmerio.app.data.MeteoraMarketToken
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.WalletStyle
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.window.Dialog
import com.ixmerio.app.ui.LocalReferenceFont
import com.ixmerio.app.ui.rs
import java.util.Locale
import kotlin.math.abs
import androidx.compose.foundation.layout.size
import androidx.compose.ui.semantics.selected
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import java.math.BigDecimal
import java.math.RoundingMode
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import com.ixmerio.app.data.MeteoraTokenChart
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.core.stock.ChartRange
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import com.ixmerio.app.data.MeteoraTokenChartPoint
import com.ixmerio.app.ui.SquareLogo
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

/**
 * Column headings for the market list; the 186 width matches the volume box in
 * MeteoraMarketTokenRow, so "24h vol" lines up with the figures beneath it.
 */
@Composable
fun MeteoraMarketHeader() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RefText("Token", 15f, P.muted, modifier = Modifier.weight(1f))
        Box(Modifier.width(rd(186f)), contentAlignment = Alignment.CenterEnd) {
            RefText("24h vol", 15f, P.muted)
        }
    }
}

/**
 * Returns a new list and leaves the input untouched: the search filter runs first, then the
 * movement filter, then the ordering that sort selects.
 */
internal fun selectMeteoraMarketTokens(
    tokens: List<MeteoraMarketToken>,
    search: String,
    movement: MarketMovement,
    sort: MarketSort
): List<MeteoraMarketToken> {
    // Splits on runs of whitespace and drops blank pieces, so "  sol  usd " gives ["sol", "usd"].
    // An empty or blank search gives no terms, and all{} over no terms is true, so every token
    // passes the search filter.
    val terms = search.trim().split("\\s+".toRegex()).filter { it.isNotBlank() }
    val filtered = tokens
        .filter { token ->
        // Every search term has to match the token's name or symbol.
        terms.all { term ->
            token.name.contains(term, ignoreCase = true) || token.symbol.contains(term, ignoreCase = true)
        }
    }
        .filter { token ->
            when (movement) {
                MarketMovement.ALL -> true
                // A null change has no signum and a zero change has signum 0, so such tokens
                // appear only under ALL, never under GAINERS or LOSERS.
                MarketMovement.GAINERS -> token.change24hPercent?.signum() == 1
                MarketMovement.LOSERS -> token.change24hPercent?.signum() == -1
            }
        }
    // Picks the field the four value sorts compare. NAME_ASC, NAME_DESC and DEFAULT get null here
    // and are handled by the name branch further down.
    val metric = when (sort) {
        MarketSort.VOLUME_DESC, MarketSort.VOLUME_ASC -> { token: MeteoraMarketToken -> token.volume24hUsd }
        MarketSort.CHANGE_DESC, MarketSort.CHANGE_ASC -> { token: MeteoraMarketToken -> token.change24hPercent }
        else -> null
    }
    if (metric != null) {
        // Only the two _DESC value sorts are descending; VOLUME_ASC and CHANGE_ASC fall to the
        // ascending branch.
        val descending = sort == MarketSort.VOLUME_DESC || sort == MarketSort.CHANGE_DESC
        // Tokens without a value always sort last, whatever the direction.
        return filtered.sortedWith { a, b ->
            val av = metric(a)
            val bv = metric(b)
            when {
                av == null && bv == null -> 0
                av == null -> 1
                bv == null -> -1
                // Descending swaps the operands. Volumes 5, null, 9 come out as 9, 5, null when
                // descending and 5, 9, null when ascending; the null stays last either way.
                descending -> bv.compareTo(av)
                else -> av.compareTo(bv)
            }
        }
    }
    // Names are compared lowercased, so "sol" and "SOL" rank together. DEFAULT returns the
    // filtered tokens in the order they arrived.
    return when (sort) {
        MarketSort.NAME_ASC -> filtered.sortedBy { it.name.lowercase() }
        MarketSort.NAME_DESC -> filtered.sortedByDescending { it.name.lowercase() }
        else -> filtered
    }
}

/*
 * Shows the empty-result message in the Meteora market list, with a
 * control to clear the active filters.
 */
@Composable
fun MeteoraMarketNoMatches(
    onClear: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = rd(18f)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        RefText(
            "No matching tokens",
            14f,
            WalletStyle.muted,
            modifier = Modifier.weight(1f),
        )
        // Pill button that hands the clear action to the caller; this composable does not reset
        // anything itself.
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .background(WalletStyle.circle)
                .clickable(role = Role.Button, onClick = onClear)
                .padding(horizontal = rd(14f), vertical = rd(10f)),
        ) {
            RefText("Clear filters", 13f, WalletStyle.white, weight = FontWeight.Medium)
        }
    }
}

/**
 * Stateless dialog: search, movement and sort come in from the caller, and each edit goes back out
 * through its callback. The caller must pass the updated values back in for the field and
 * highlights to change. Reset calls onReset but leaves the dialog open; Done, the keyboard search
 * action and a dismiss request all call onDismiss.
 */
@Composable
fun MeteoraMarketControlsDialog(
    search: String,
    onSearchChange: (String) -> Unit,
    movement: MarketMovement,
    onMovementChange: (MarketMovement) -> Unit,
    sort: MarketSort,
    onSortChange: (MarketSort) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        // The height cap works with the options column's weight(1f, fill = false) and
        // verticalScroll. When the content is taller than 610, only the option list shrinks and
        // scrolls, so the title, search field and buttons stay visible. When the content is
        // shorter, the list takes only the space it needs.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = rd(610f))
                .clip(RoundedCornerShape(rd(22f)))
                .background(P.card)
                .padding(rd(20f)),
            horizontalAlignment = Alignment.Start
        ) {
            RefText("Search & filters", 20f, weight = FontWeight.Bold)
            Spacer(Modifier.height(rd(18f)))
            // A controlled field: it shows whatever search holds, and each keystroke goes to
            // onSearchChange.
            BasicTextField(
                value = search,
                onValueChange = onSearchChange,
                singleLine = true,
                textStyle = TextStyle(color = P.white, fontSize = rs(17f), fontFamily = LocalReferenceFont.current),
                cursorBrush = SolidColor(P.lime),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onDismiss() }),
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = "Search by token name or symbol" }
                    .clip(CircleShape)
                    .background(P.chip)
                    .padding(horizontal = rd(16f), vertical = rd(14f)),
                decorationBox = { innerTextField ->
                    // Placeholder shown while the query is empty
                    Box {
                        // The placeholder is drawn in the same Box as the inner field, under it,
                        // and only while search is empty.
                        if (search.isEmpty()) {
                            RefText("Search by token name or symbol", 17f, P.muted)
                        }
                        innerTextField()
                    }
                }
            )
            Spacer(Modifier.height(rd(12f)))
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start
            ) {
                RefText("Tokens", 14f, P.muted)
                // One option per MarketMovement entry, in declaration order, labelled by the
                // entry's label; the one equal to movement is highlighted.
                MarketMovement.entries.forEach { item ->
                    MeteoraFilterOption(item.label, movement == item) { onMovementChange(item) }
                }
                Spacer(Modifier.height(rd(12f)))
                RefText("Sort", 14f, P.muted)
                // Sort choices are listed by hand with their display labels. Their order here is
                // the order shown, and the highlighted choice is the one equal to sort.
                listOf(
                    MarketSort.DEFAULT to "Top 24h volume",
                    MarketSort.VOLUME_DESC to "Volume: high to low",
                    MarketSort.VOLUME_ASC to "Volume: low to high",
                    MarketSort.CHANGE_DESC to "Change: high to low",
                    MarketSort.CHANGE_ASC to "Change: low to high",
                    MarketSort.NAME_ASC to "Name A–Z",
                    MarketSort.NAME_DESC to "Name Z–A"
                ).forEach { (item, label) ->
                    MeteoraFilterOption(label, sort == item) { onSortChange(item) }
                }
            }
            Spacer(Modifier.height(rd(18f)))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(rd(10f))) {
                Box(
                    Modifier
                        .weight(1f)
                        .height(rd(44f))
                        .clip(CircleShape)
                        .background(P.chip)
                        .clickable(role = Role.Button, onClick = onReset),
                    Alignment.Center
                ) { RefText("Reset", 16f) }
                Box(
                    Modifier
                        .weight(1f)
                        .height(rd(44f))
                        .clip(CircleShape)
                        .background(P.lime)
                        .clickable(role = Role.Button, onClick = onDismiss),
                    Alignment.Center
                ) { RefText("Done", 16f, P.background) }
            }
        }
    }
}

/**
 * One selectable line of the dialog, announced as a radio button; when active it gets a dark fill
 * and lime text.
 */
@Composable
private fun MeteoraFilterOption(label: String, active: Boolean, onSelect: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = rd(2f))
            .clip(RoundedCornerShape(rd(12f)))
            .background(if (active) Color(0xFF172025) else Color.Transparent)
            .clickable(role = Role.RadioButton, onClick = onSelect)
            .padding(horizontal = rd(12f), vertical = rd(10f)),
        contentAlignment = Alignment.CenterStart
    ) {
        RefText(label, 14f, if (active) P.lime else P.white)
    }
}

private fun formatUsdCompact(amount: Double): String {
    val safe = amount.takeIf { it.isFinite() } ?: 0.0
    val absolute = abs(safe)
    return when {
        absolute >= 1_000_000_000.0 -> "$${formatMarketCompact(safe / 1_000_000_000.0)}B"
        absolute >= 1_000_000.0 -> "$${formatMarketCompact(safe / 1_000_000.0)}M"
        absolute >= 1_000.0 -> "$${formatMarketCompact(safe / 1_000.0)}K"
        absolute >= 1.0 -> "$${formatMarketCompact(safe)}"
        absolute >= 0.0001 -> {
            val value = "%.4f".format(Locale.US, safe).trimEnd('0').trimEnd('.')
            "$$value"
        }
        else -> "<$0.0001"
    }
}

private fun formatMarketCompact(value: Double): String = "%.2f"
    .format(Locale.US, abs(value))
    .trimEnd('0')
    .trimEnd('.')

// The market status row with its retry control.
@Composable
fun MeteoraMarketStatus(empty: Boolean, loading: Boolean, error: String?, onRetry: (() -> Unit)?) {
    // Precedence is error, then loading, then empty. If none applies, the composable returns
    // before emitting anything. Loading over a non-empty list reads "Updating tokens…" rather than
    // "Loading tokens…".
    val message = when {
        error != null -> "Tokens unavailable"
        loading -> if (empty) "Loading tokens…" else "Updating tokens…"
        empty -> "No tokens available"
        else -> return
    }
    Row(Modifier.fillMaxWidth().padding(vertical = rd(18f)), verticalAlignment = Alignment.CenterVertically) {
        RefText(message, 14f, if (error == null) WalletStyle.muted else P.pink, modifier = Modifier.weight(1f), maxLines = 3)
        // The button shows only when nothing is loading, there is an error or an empty list, and a
        // retry callback exists. It reads "Retry" for an error and "Refresh" for an empty list
        // without one. An error during loading shows its message with no button.
        if (!loading && (error != null || empty) && onRetry != null) {
            Spacer(Modifier.width(rd(12f)))
            Box(modifier = Modifier.clip(CircleShape).background(WalletStyle.circle).clickable(role = Role.Button, onClick = onRetry).padding(horizontal = rd(14f), vertical = rd(9f))) { RefText(if (error != null) "Retry" else "Refresh", 13f, WalletStyle.white, FontWeight.Medium) }
        }
    }
}

// Lays out one market token as a row, tappable when onToken is given: artwork, symbol and name,
// then the 24-hour volume coloured by the 24-hour change.
@Composable fun MeteoraMarketTokenRow(token: MeteoraMarketToken, onToken: ((MeteoraMarketToken) -> Unit)?) {
    // Formatted once and used both for the visible figure and for the spoken description, so they
    // always match.
    val volume = meteoraUsdVolume(token.volume24hUsd)
    // Maps the sign of the 24-hour change to the word read out; a null change reads "change
    // unavailable".
    val movement = when (token.change24hPercent?.signum()) {
        1 -> "up"
        -1 -> "down"
        0 -> "unchanged"
        else -> "change unavailable"
    }
    Row(
        Modifier
            .fillMaxWidth()
            .height(rd(70f))
            .then(
                if (onToken == null) {
                    Modifier
                } else {
                    Modifier
                        .clickable(role = Role.Button) { onToken(token) }
                        .semantics {
                            contentDescription =
                                "Open ${token.name} token details. " +
                                    "24-hour volume $volume, $movement"
                        }
                },
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // At 44 the artwork is not above 48, so its fallback initials use the small 13 size.
        MeteoraTokenArtwork(token, 44f)
        Spacer(Modifier.width(rd(12f)))
        Column(Modifier.weight(1f)) {
            RefText(token.symbol, 18f, WalletStyle.white, FontWeight.SemiBold, maxLines = 1)
            RefText(token.name, 15f, P.muted, maxLines = 1)
        }
        // Same fixed 186 width as the header's volume column.
        Box(Modifier.width(rd(186f)), contentAlignment = Alignment.CenterEnd) {
            RefText(
                volume,
                18f,
                meteoraChangeColor(token.change24hPercent),
                maxLines = 1,
            )
        }
    }
}

// Meteora market row helpers: the token artwork composable, which shows a token's
// symbol or its loaded image in a circle, and the formatting helpers for percentage
// text and change colour.

@Composable
fun MeteoraTokenArtwork(token: MeteoraMarketToken, size: Float) {
    // Keyed on imageUrl, so a new URL resets the flag to false and the initials show again until
    // that image loads.
    var imageReady by remember(token.imageUrl) { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .size(rd(size))
            .clip(CircleShape)
            .background(WalletStyle.circle),
        contentAlignment = Alignment.Center
    ) {
        // The initials are drawn first and the image is drawn over them in the same Box; once
        // onSuccess sets the flag, the initials are removed.
        if (!imageReady) {
            // Symbol initials stand in until the image has loaded
            val fallback = token.symbol.trim().take(2).uppercase(Locale.US).ifBlank { "?" }
            // 52 in the detail header is above 48 and gets 22-size text; 44 in the list rows gets
            // 13.
            RefText(fallback, if (size > 48f) 22f else 13f, WalletStyle.cream, FontWeight.SemiBold)
        }
        token.imageUrl?.takeIf { it.startsWith("https://") }?.let { imageUrl ->
            AsyncImage(
                model = imageUrl,
                contentDescription = "${token.name} artwork",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                onSuccess = { imageReady = true },
                onError = { imageReady = false }
            )
        }
    }
}

/**
 * Two decimals, rounded HALF_UP, with an explicit sign. 3.456 gives "+3.46%", zero gives "+0.00%"
 * and null gives "—". -0.004 rounds to "−0.00%", because the sign is taken before rounding.
 */
internal fun meteoraPercent(value: BigDecimal?): String {
    val n = value ?: return "—"
    val sign = if (n.signum() >= 0) "+" else "−"
    return "$sign${n.abs().setScale(2, RoundingMode.HALF_UP).toPlainString()}%"
}

/**
 * Null and zero are muted, a negative change is pink, and a positive change is lime.
 */
internal fun meteoraChangeColor(value: BigDecimal?): Color =
    when {
        value == null -> P.muted
        value.signum() < 0 -> P.pink
        value.signum() == 0 -> P.muted
        else -> P.lime
    }

// Token detail screen: a header row with the back control, the token artwork and the name block,
// followed by a lazy list of the token's sections.
@Composable
fun MeteoraTokenDetailScreen(
    token: MeteoraMarketToken,
    chart: MeteoraTokenChart?,
    chartLoading: Boolean,
    chartError: String?,
    selectedRange: ChartRange,
    onRangeSelected: (ChartRange) -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    description: String? = null,
    descriptionLoading: Boolean = false,
) {
    // The caller owns all state, including the chart, its loading and error flags, the selected
    // range and the description. Back, range selection and retry go out through callbacks.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(rd(66f))
                .padding(start = rd(17f), end = rd(22f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(rd(39f))
                    .clip(CircleShape)
                    .clickable(role = Role.Button, onClick = onBack)
                    .semantics { contentDescription = "Back to Markets" },
                contentAlignment = Alignment.Center,
            ) {
                RefIcon("back", size = 27f)
            }
            Spacer(Modifier.width(rd(13f)))
            MeteoraTokenArtwork(token, 52f)
            Spacer(Modifier.width(rd(12f)))
            Column(Modifier.weight(1f)) {
                RefText(token.symbol, 20f, WalletStyle.white, FontWeight.Bold)
                Spacer(Modifier.height(rd(4f)))
                RefText(token.name, 14f, P.muted)
            }
        }

        // Fixed order with stable keys: volume, chart, stats, description. The chart item lives in
        // the same scrolling list as the rest.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item(key = "token-volume") { meteoraTokenVolumeItem(token) }
            item(key = "token-chart") {
                meteoraTokenChartItem(
                    selectedRange = selectedRange,
                    onRangeSelected = onRangeSelected,
                    chart = chart,
                    loading = chartLoading,
                    error = chartError,
                    onRetry = onRetry,
                )
            }
            item(key = "token-stats") { meteoraTokenStatsItem(token) }
            // Both description parameters default to null and false, so callers that do not load a
            // description can omit them.
            item(key = "token-about") {
                meteoraTokenAboutItem(token, descriptionLoading, description)
            }
        }
    }
}

/**
 * Label-over-value card. The caller's modifier is applied before the clip and background, so any
 * size or weight it carries sets the card's outer bounds.
 */
@Composable
internal fun MeteoraMetric(label: String, value: String, modifier: Modifier, valueColor: Color = WalletStyle.white) {
    Column(
        modifier
            .clip(RoundedCornerShape(rd(16f)))
            .background(P.card)
            .padding(horizontal = rd(15f), vertical = rd(16f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        RefText(label, 14f, P.muted)
        Spacer(Modifier.height(rd(9f)))
        RefText(value, 20f, valueColor, weight = FontWeight.Medium)
    }
}

/**
 * Range tabs for the trend chart; selection lives with the caller, and a tap only reports the
 * range.
 */
@Composable
internal fun MeteoraChartRanges(selectedRange: ChartRange, onSelect: (ChartRange) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(rd(43f))
            .padding(horizontal = rd(22f)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        RefText("Time", 15f)
        Spacer(Modifier.width(rd(4f)))
        listOf(
            ChartRange.ONE_HOUR to "1H",
            ChartRange.ONE_DAY to "1D",
            ChartRange.ONE_WEEK to "1W",
            ChartRange.ONE_MONTH to "1M",
            ChartRange.YEAR_TO_DATE to "YTD"
        ).forEach { (r, label) ->
            val active = selectedRange == r
            Box(
                Modifier
                    .width(rd(if (r == ChartRange.YEAR_TO_DATE) 42f else 36f))
                    .height(rd(29f))
                    .clip(RoundedCornerShape(rd(9f)))
                    .background(if (active) P.card else Color.Transparent)
                    .semantics(mergeDescendants = false) {
                        // Marks the active tab as selected for accessibility services, alongside
                        // the Tab role set by clickable.
                        selected = active
                        contentDescription = "$label token trend"
                    }
                    .clickable(role = Role.Tab) { onSelect(r) },
                contentAlignment = Alignment.Center
            ) {
                RefText(label, 15f, if (active) P.white else P.muted)
            }
        }
    }
}

/**
 * Draws a white price line over a faint logo, an overlay message when there are no points, and up
 * to four time labels beneath. Everything derives from the time-sorted points and the padded price
 * bounds computed here.
 */
@Composable
fun MeteoraTrendChart(
    chart: MeteoraTokenChart?,
    loading: Boolean,
    error: String?,
    range: ChartRange,
    onRetry: () -> Unit
) {
    // Sorted by timestamp and cached per chart object. values is parallel to points, so index i of
    // values is the price of points[i].
    val points = remember(chart) {
        chart?.points?.sortedBy { it.timestampSeconds } ?: emptyList()
    }
    val values = remember(points) { points.map { it.priceUsd.toDouble() } }
    // Infinite or NaN extremes leave the chart without bounds
    val minValue = values.minOrNull()?.takeIf { it.isFinite() }
    val maxValue = values.maxOrNull()?.takeIf { it.isFinite() }
    // Without bounds the canvas draws nothing; the empty-state overlay depends only on points
    // being empty.
    val bounds = if (minValue == null || maxValue == null) null else paddedChartBounds(minValue, maxValue)
    // With no points, start is 0 and end equals start. The duration is held at least 1 second, so
    // a single point, or points sharing one timestamp, divide by 1 instead of 0.
    val startSeconds = points.firstOrNull()?.timestampSeconds ?: 0L
    val endSeconds = points.lastOrNull()?.timestampSeconds ?: startSeconds
    val durationSeconds = (endSeconds - startSeconds).coerceAtLeast(1L)
    val chartHorizontalPadding = rd(8f)
    val chartTopPadding = rd(32f)
    val chartBottomPadding = rd(29f)
    val chartStrokeWidth = rd(2f)
    val endpointRadius = rd(3f)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(rd(374f))
        ) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(top = rd(36f))
            ) {
                // Drawn before the Canvas, so the price line is painted over this logo.
                SquareLogo(46f, 0.075f)
            }
            Canvas(modifier = Modifier.fillMaxSize()) {
                val currentBounds = bounds ?: return@Canvas
                val leftEdge = chartHorizontalPadding.toPx()
                val rightEdge = size.width - chartHorizontalPadding.toPx()
                val topEdge = chartTopPadding.toPx()
                val bottomEdge = size.height - chartBottomPadding.toPx()
                // Linear in time across the inset width: start 1000, end 4600 and t = 2800 give
                // progress 0.5, the horizontal midpoint. A single point lands on the left edge.
                fun xAt(timestamp: Long): Float {
                    val progress = (timestamp - startSeconds).toFloat() / durationSeconds
                    return leftEdge + ((rightEdge - leftEdge) * progress)
                }
                // paddedChartBounds always widens the range for finite inputs, so span is not zero
                // here. With the tenth-of-spread padding, the lowest price sits at about 0.083 of
                // the height and the highest at about 0.917. For example, bounds (88, 112) put a
                // price of 100 exactly halfway between the bottom and top edges.
                fun yAt(value: Double): Float {
                    val span = currentBounds.second - currentBounds.first
                    val normalized = (value - currentBounds.first) / span
                    return bottomEdge - ((bottomEdge - topEdge) * normalized.toFloat())
                }
                var previousX = 0f
                var previousY = 0f
                points.forEachIndexed { index, point ->
                    val x = xAt(point.timestampSeconds)
                    val y = yAt(values[index])
                    // The first point only records its position; each later point draws a segment
                    // back to the one before it.
                    if (index > 0) {
                        drawLine(
                            color = Color.White,
                            start = Offset(previousX, previousY),
                            end = Offset(x, y),
                            strokeWidth = chartStrokeWidth.toPx(),
                            cap = StrokeCap.Round
                        )
                    }
                    // The last point gets a dot, so a one-point series shows just a dot.
                    if (index == points.lastIndex) {
                        drawCircle(
                            color = Color.White,
                            radius = endpointRadius.toPx(),
                            center = Offset(x, y)
                        )
                    }
                    previousX = x
                    previousY = y
                }
            }
            // The overlay message prefers loading, then error, then "No trend for this range".
            if (points.isEmpty()) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    RefText(
                        text = when {
                            loading -> "Loading token trend…"
                            error != null -> "Trend unavailable"
                            else -> "No trend for this range"
                        },
                        size = 14f,
                        color = P.muted
                    )
                    // Retry appears whenever nothing is loading, including for an empty range with
                    // no error.
                    if (!loading) {
                        Spacer(Modifier.height(rd(12f)))
                        Box(
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(P.card)
                                .clickable(role = Role.Button, onClick = onRetry)
                                .padding(horizontal = rd(17f), vertical = rd(9f))
                        ) {
                            RefText("Retry", size = 14f, color = WalletStyle.white)
                        }
                    }
                }
            }
        }
        // Time labels need at least two points to span a range.
        if (points.size > 1) {
            // Rebuilt only when the range changes. 1H and 1D show hours and minutes; longer ranges
            // show month and day, in the device's time zone.
            val formatter = remember(range) {
                DateTimeFormatter.ofPattern(
                    if (range == ChartRange.ONE_HOUR || range == ChartRange.ONE_DAY) "HH:mm" else "MMM d",
                    Locale.US
                ).withZone(ZoneId.systemDefault())
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(rd(28f))
                    .padding(horizontal = rd(16f)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Four evenly spaced labels at 0, 1/3, 2/3 and the full duration, using integer
                // division. Start 0 and duration 3600 give 0, 1200, 2400 and 3600.
                repeat(4) { index ->
                    val seconds = startSeconds + (durationSeconds * index / 3)
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        RefText(
                            text = formatter.format(Instant.ofEpochSecond(seconds)),
                            size = 11f,
                            color = P.muted
                        )
                    }
                }
            }
        }
    }
}

/**
 * Formats a USD amount with a B, M or K suffix and one decimal, or without a suffix below a
 * thousand; null gives "—".
 */
internal fun meteoraUsdVolume(value: BigDecimal?): String {
    if (value == null) return "—"
    val units = listOf(
        BigDecimal("1000000000") to "B",
        BigDecimal("1000000") to "M",
        BigDecimal("1000") to "K",
    )
    // Units run largest first, so the first match is the biggest unit that fits, counting a value
    // that would round up to 1000 of the next smaller unit; values under 1000 that do not round
    // up, negatives included, get no suffix.
    val unit = units.firstOrNull {
        // The second test catches rollover. For M, 999950 / 1000 rounds to 1000.0, so M is chosen
        // and the result is "$1M" rather than "$1000K". Likewise 999.95 becomes "$1K".
        value >= it.first ||
            value.divide(it.first.divide(BigDecimal(1000)), 1, RoundingMode.HALF_UP) >= BigDecimal(1000)
    }
    // With a unit, the value is divided and rounded to one decimal here; 1234567 becomes 1.2.
    // Without a unit, the value keeps full precision until the next step.
    val scaled = if (unit == null) value else value.divide(unit.first, 1, RoundingMode.HALF_UP)
    // Suffixed values keep one decimal, amounts under 1 keep two, and other unsuffixed amounts
    // keep none. So 0.5 becomes "$0.5" and 123.4 becomes "$123".
    val decimals = when {
        unit == null && scaled < BigDecimal.ONE -> 2
        unit != null -> 1
        else -> 0
    }
    // stripTrailingZeros drops a ".0", so 5.0 millions prints "$5M". toPlainString keeps 100 as
    // "100" rather than "1E+2".
    val number = scaled.setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    return "$$number${unit?.second.orEmpty()}"
}

// Draws the trend chart: a faint top and bottom guide line, then either the amber price line
// (x by timestamp within the span, y by value within the bounds) or, for a single point, a dot.
private fun DrawScope.drawTrendChartCanvas(
    bounds: Pair<Double, Double>?,
    points: List<MeteoraTokenChartPoint>,
    horizontalInset: Dp,
    chartTop: Dp,
    chartBottom: Dp,
    chartStroke: Dp,
    endpointRadius: Dp,
    firstTime: Long,
    span: Long,
    values: List<Double>,
) {
    drawLine(
        color = P.white.copy(alpha = 0.07f),
        start = Offset.Zero,
        end = Offset(size.width, 0f),
        strokeWidth = 1f,
    )
    drawLine(
        color = P.white.copy(alpha = 0.035f),
        start = Offset(0f, size.height),
        end = Offset(size.width, size.height),
        strokeWidth = 1f,
    )

    if (bounds != null && points.size > 1) {
        val left = horizontalInset.toPx()
        val top = chartTop.toPx()
        val bottom = size.height - chartBottom.toPx()
        val plotWidth = size.width - left * 2f
        val denominator = (bounds.second - bounds.first).takeIf { it > 0.0 } ?: 1.0
        val path = Path()
        points.forEachIndexed { index, point ->
            val cx = left + ((point.timestampSeconds - firstTime).toDouble() / span).toFloat()
                .coerceIn(0f, 1f) * plotWidth
            val cy = bottom - ((values[index] - bounds.first) / denominator).toFloat()
                .coerceIn(0f, 1f) * (bottom - top)
            if (index == 0) path.moveTo(cx, cy) else path.lineTo(cx, cy)
        }
        drawPath(
            path = path,
            color = P.amber,
            style = Stroke(width = chartStroke.toPx(), cap = StrokeCap.Round),
        )
    } else if (bounds != null && points.size == 1) {
        drawCircle(
            color = P.amber,
            radius = endpointRadius.toPx(),
            center = Offset(size.width - horizontalInset.toPx(), size.height / 2f),
        )
    }
}

// The token detail's sections, one per list item.

/**
 * The token's 24-hour volume, the figure its market row shows, with its 24-hour change.
 */
@Composable
internal fun LazyItemScope.meteoraTokenVolumeItem(token: MeteoraMarketToken) {
    // Uses the same formatter as the list row, so the headline matches the row's volume; the
    // signed percent below shares the row's change colour.
    Column(Modifier.fillMaxWidth().padding(horizontal = rd(22f), vertical = rd(12f))) {
        RefText("24h volume", 15f, P.muted)
        Spacer(Modifier.height(rd(6f)))
        RefText(meteoraUsdVolume(token.volume24hUsd), 40f, WalletStyle.white, FontWeight.Light)
        Spacer(Modifier.height(rd(6f)))
        RefText(meteoraPercent(token.change24hPercent), 16f, meteoraChangeColor(token.change24hPercent))
    }
}

/**
 * The price trend for the selected range, with the range tabs under it.
 */
@Composable
internal fun LazyItemScope.meteoraTokenChartItem(
    selectedRange: ChartRange,
    onRangeSelected: (ChartRange) -> Unit,
    chart: MeteoraTokenChart?,
    loading: Boolean,
    error: String?,
    onRetry: () -> Unit,
) {
    // The selected range feeds both the chart, which uses it for its time-label format, and the
    // tabs, which use it for the highlight.
    Column(Modifier.fillMaxWidth()) {
        MeteoraTrendChart(chart, loading, error, selectedRange, onRetry)
        MeteoraChartRanges(selectedRange, onRangeSelected)
    }
}

@Composable
internal fun LazyItemScope.meteoraTokenStatsItem(token: MeteoraMarketToken) {
    // The stats section is MeteoraMarketOverviewItem for the token; this wrapper adds nothing of
    // its own.
    MeteoraMarketOverviewItem(token)
}

@Composable
internal fun LazyItemScope.meteoraTokenAboutItem(token: MeteoraMarketToken, loading: Boolean, description: String?) {
    // MeteoraTokenDescriptionItem is called with the token, loading flag and description, and its
    // result is then invoked with this item scope.
    MeteoraTokenDescriptionItem(token, loading, description)(this)
}

/**
 * The price range a trend chart spans: the lowest and highest price with a tenth of their spread
 * added on each side, or, for a flat series, a hundredth of the price (1 for a zero price).
 */
internal fun paddedChartBounds(min: Double, max: Double): Pair<Double, Double> {
    // (90, 110) has spread 20, so padding is 2 and the result is (88, 112).
    val spread = max - min
    // For a flat series, a price of 50 gives (49.5, 50.5), -3 gives (-3.03, -2.97) because abs is
    // used, and 0 gives (-1, 1).
    val padding = if (spread > 0.0) spread / 10 else abs(max).takeIf { it > 0.0 }?.div(100) ?: 1.0
    return (min - padding) to (max + padding)
}
