package com.ixmerio.app.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.R
import com.ixmerio.app.data.PythEthQuote
import com.ixmerio.app.data.PythEthSnapshot
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlinx.coroutines.isActive

/**
 * Packs both viewport bounds into one 2D vector so an Animatable can move min and max together in
 * a single animation.
 */
private val PredictionChartViewportConverter: TwoWayConverter<PredictionChartViewport, AnimationVector2D> = TwoWayConverter(
    convertToVector = { viewport -> AnimationVector2D(viewport.min, viewport.max) },
    convertFromVector = { vector -> PredictionChartViewport(vector.v1, vector.v2) }
)

/**
 * Live price chart of the current round with the price pill and the round countdown.
 */
@Composable
private fun PredictionBetweenRounds(
    snapshot: PythEthSnapshot,
    nowMillis: Long,
    liveHistory: List<PythEthQuote>,
    marketSymbol: String,
    btcMarket: Boolean,
    modifier: Modifier
) {
    val quote = snapshot.freshQuote(nowMillis)
    val roundLength = 90_000L
    // Rounds are fixed 90 s slots on the wall clock, and floorDiv/floorMod keep that true for any
    // sign. For example, nowMillis 200_000 gives roundStart 180_000 and elapsed 20_000.
    val roundStart = Math.floorDiv(nowMillis, roundLength) * roundLength
    val elapsed = Math.floorMod(nowMillis, roundLength)
    // Whole seconds left in the round, rounded up; unknown without server time.
    val remaining = if (snapshot.hasServerTime) {
        ((roundLength - elapsed + 999L) / 1000L).toInt()
    } else {
        null
    }
    // publishTime is in seconds, so it is scaled to millis before being compared with the round
    // window. Quotes from earlier rounds or with future timestamps are dropped.
    val oracleHistory = liveHistory
        .filter { quote -> quote.publishTime * 1000L in roundStart..nowMillis }
    // Appends the fresh quote only if it falls in this round and is not already the last history
    // entry with the same publishTime, so the newest point is never drawn twice.
    val samples = if (
        quote != null &&
        quote.publishTime * 1000L in roundStart..nowMillis &&
        oracleHistory.lastOrNull()?.publishTime != quote.publishTime
    ) {
        oracleHistory + quote
    } else {
        oracleHistory
    }
    // Time of the first observation in this round, or the round start when nothing has been
    // observed yet. It anchors the playhead and the divider position.
    val preRoundEnd = samples.firstOrNull()?.publishTime?.times(1000L) ?: roundStart
    val targetViewport = if (samples.isNotEmpty()) {
        val min = samples.minOf { it.priceUsd.toDouble() }
        val max = samples.maxOf { it.priceUsd.toDouble() }
        // The span is at least 1.5 and at least 0.02% of max, then padded by half. A flat 3000
        // series gives max(0, 1.5, 0.6) * 1.5 = 2.25, so the viewport is 2998.875..3001.125.
        val centeredRange = maxOf(max - min, 1.5, max * 0.0002) * 1.5
        val center = (min + max) / 2.0
        PredictionChartViewport(
            min = (center - centeredRange / 2.0).toFloat(),
            max = (center + centeredRange / 2.0).toFloat()
        )
    } else {
        // Placeholder range used only while there are no samples; no line is drawn in that case.
        PredictionChartViewport(0f, 1f)
    }
    // Recreated when samples first appear, so the viewport jumps straight to real prices instead
    // of animating up from the 0..1 placeholder.
    val viewport = remember(roundStart, preRoundEnd, samples.isNotEmpty()) {
        Animatable(targetViewport, PredictionChartViewportConverter)
    }
    LaunchedEffect(roundStart, preRoundEnd, targetViewport) {
        viewport.animateTo(targetViewport, tween(750, easing = LinearEasing))
    }
    val latestSnapshot by rememberUpdatedState(snapshot)
    // Playhead in seconds since the first observation, never negative. It resets with each round
    // or each new first observation.
    val smoothElapsed = remember(roundStart, preRoundEnd) {
        mutableFloatStateOf(((nowMillis - preRoundEnd) / 1_000f).coerceAtLeast(0f))
    }
    LaunchedEffect(roundStart, preRoundEnd) {
        // Seconds from the first observation to the round end, floored at 1. For example, a first
        // quote 10 s into the round gives 80.
        val maxElapsedSeconds = ((roundStart + roundLength - preRoundEnd) / 1_000f).coerceAtLeast(1f)
        while (isActive) {
            withFrameNanos {}
            // Reads the snapshot through rememberUpdatedState, so new snapshots do not restart
            // this frame loop.
            val target = ((latestSnapshot.nowMillis() - preRoundEnd) / 1_000f)
                .coerceIn(0f, maxElapsedSeconds)
            // The playhead only moves forward, even if the clock reading goes backwards.
            if (target > smoothElapsed.floatValue) {
                smoothElapsed.floatValue = target
            }
            // Stops the per-frame loop once the playhead reaches the end of the round.
            if (target >= maxElapsedSeconds) break
        }
    }
    val startPrice = samples.firstOrNull()?.priceUsd?.toDouble() ?: 0.0
    val targetTrendDelta = samples.lastOrNull()?.priceUsd?.toDouble()?.minus(startPrice)?.toFloat() ?: 0f
    val trendDelta = remember(roundStart, preRoundEnd) { Animatable(targetTrendDelta) }
    LaunchedEffect(roundStart, preRoundEnd, samples.lastOrNull()?.publishTime, targetTrendDelta) {
        trendDelta.animateTo(targetTrendDelta, tween(750, easing = LinearEasing))
    }
    val density = LocalDensity.current
    // Pixel size of rd(1f). Every stroke, spacing and text size below is a multiple of this unit.
    val axisTextSize = with(density) { rd(1f).toPx() }

    val axisContext = LocalContext.current
    val axisPaint = remember(axisContext, axisTextSize) {
        android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = PredictionPalette.white.copy(alpha = 0.75f).toArgb()
            textSize = 10f * axisTextSize
            textAlign = android.graphics.Paint.Align.RIGHT
            typeface = axisContext.resources.getFont(R.font.roboto)
        }
    }
    val priceAxisFormatter = remember {
        // US symbols keep the grouping and decimal separators fixed regardless of the device
        // locale.
        DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US))
    }
    val chartDashPhases = remember(axisTextSize) {
        PathEffect.dashPathEffect(floatArrayOf(3f * axisTextSize, 4f * axisTextSize))
    }
    Box(modifier) {
        Box(
            Modifier
                .fillMaxSize()
                .drawWithCache {
                    // Diagonal hatching from the middle divider, plus the horizontal guides and the divider.
                    val hatchStart = size.width * 0.5f
                    val hatching = Path()
                    // Each hatch line rises one height over one height of run, which is 45°.
                    // Starting a height left of the divider lets lines that begin further left
                    // still cover the clipped right half.
                    var hatchX = hatchStart - size.height
                    while (hatchX < size.width) {
                        hatching.moveTo(hatchX, size.height)
                        hatching.lineTo(size.height + hatchX, 0f)
                        hatchX += 15f * axisTextSize
                    }
                    val grid = Path()
                    for (i in 0 until 4) {
                        // Rows at 23%, about 45.3%, about 67.7% and 90% of the height. These must
                        // match the label rows computed in the Canvas below.
                        val lineY = size.height * (i * 0.67f / 3 + 0.23f)
                        grid.moveTo(0f, lineY)
                        grid.lineTo(size.width, lineY)
                    }
                    grid.moveTo(hatchStart, 0f)
                    grid.lineTo(hatchStart, size.height)
                    onDrawBehind {
                        clipRect(left = hatchStart) {
                            drawPath(
                                hatching,
                                PredictionPalette.white.copy(alpha = 0.05f),
                                style = Stroke(axisTextSize)
                            )
                        }
                        drawPath(
                            grid,
                            PredictionPalette.white.copy(alpha = 0.08f),
                            style = Stroke(axisTextSize)
                        )
                    }
                }
        )
        Canvas(
            Modifier
                .fillMaxSize()
                .semantics { contentDescription = "$marketSymbol live price chart from observed quotes" }
        ) {
            val chartHeight = size.height
            val width = size.width
            val preRoundX = width * 0.5f
            // Floor on the range prevents division by zero in y() when min equals max.
            val range = (viewport.value.max - viewport.value.min).coerceAtLeast(0.000001f)
            val roundSeconds = roundLength / 1_000f
            // The right half spans the whole 90 s round, and the left half is pre-round space.
            val pxPerSecond = (width - preRoundX) / roundSeconds
            fun x(ms: Long): Float {
                val playedElapsed = smoothElapsed.floatValue
                val observedElapsed = (ms - preRoundEnd) / 1_000f
                // Points up to the first observation sit at the divider; later ones follow the
                // smoothed playhead, or the round clock once they are ahead of it.
                val elapsedSeconds = when {
                    // Points at or before the first observation sit on the divider. Only
                    // timestamps before roundStart would land left of it.
                    ms <= preRoundEnd -> {
                        ((ms - roundStart) / 1_000f).coerceAtMost(0f)
                    }
                    // Points the playhead has reached are placed by seconds since the first
                    // observation, so the line grows from the divider.
                    observedElapsed <= playedElapsed -> observedElapsed
                    else -> {
                        // Points ahead of the playhead are placed by round time, ms - roundStart,
                        // clamped to the round end.
                        val futureRemaining = ((roundStart + roundLength - ms) / 1_000f)
                            .coerceAtLeast(0f)
                        roundSeconds - futureRemaining
                    }
                }
                return preRoundX + (elapsedSeconds * pxPerSecond)
            }
            fun y(price: Float) = (viewport.value.max - price) / range * chartHeight

            for (i in 0..3) {
                val py = chartHeight * (0.23f + i * (0.67f / 3f))
                // The top label shows the viewport max, and each lower row is a third of the range
                // lower.
                val value = viewport.value.max - i * (range / 3f)
                // Text goes through the native canvas with the Paint built above. It is
                // right-aligned 4 units from the edge and 3 units above its row.
                drawContext.canvas.nativeCanvas.drawText(
                    priceAxisFormatter.format(value),
                    width - 4f * axisTextSize,
                    py - 3f * axisTextSize,
                    axisPaint
                )
            }

            val visibleSamples = samples
            // Dashed level on the left half is drawn only when observation began after the round
            // start.
            if (preRoundEnd > roundStart && visibleSamples.isNotEmpty()) {
                val firstPreY = y((viewport.value.min + viewport.value.max) / 2f)
                drawLine(
                    PredictionPalette.white.copy(alpha = 0.52f),
                    Offset(0f, firstPreY),
                    Offset(preRoundX, firstPreY),
                    strokeWidth = 1.4f * axisTextSize,
                    pathEffect = chartDashPhases
                )
            }
            // A path needs at least two points. With fewer, neither the line nor the head is
            // drawn.
            if (visibleSamples.size >= 2) {
                val smooth = Path()
                visibleSamples.forEachIndexed { index, sample ->
                    val px = x(sample.publishTime * 1000L)
                    val py = y(sample.priceUsd.toFloat())
                    if (index == 0) {
                        smooth.moveTo(px, py)
                    } else {
                        val previousSample = visibleSamples[index - 1]
                        val previousX = x(previousSample.publishTime * 1000L)
                        val previousY = y(previousSample.priceUsd.toFloat())
                        // Both control points share the midpoint X and take the endpoint Ys. This
                        // gives flat tangents at every sample, so each segment stays between its
                        // two prices.
                        val controlX = (previousX + px) / 2f
                        smooth.cubicTo(controlX, previousY, controlX, py, px, py)
                    }
                }
                // This local shadows the canvas width and holds the animated price change since
                // the first sample. Its sign picks the line colour.
                val width = trendDelta.value
                val chartColor = when {
                    width > 0f -> PredictionPalette.lime
                    width < 0f -> PredictionPalette.red
                    else -> PredictionPalette.yellow
                }
                drawPath(
                    smooth,
                    chartColor,
                    style = Stroke(2.35f * axisTextSize, cap = StrokeCap.Round)
                )
                val latest = visibleSamples.last()
                val headX = x(latest.publishTime * 1000L)
                    .coerceAtLeast(preRoundX)
                val headY = y(latest.priceUsd.toFloat())
                // Layers drawn in order: a faint halo, the coloured ring, then a black core.
                drawCircle(chartColor.copy(alpha = 0.18f), 11f * axisTextSize, Offset(headX, headY))
                drawCircle(chartColor, 5f * axisTextSize, Offset(headX, headY))
                drawCircle(PredictionPalette.black, 3.2f * axisTextSize, Offset(headX, headY))
            }
        }

        Row(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(horizontal = rd(14f), vertical = rd(8f)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                Modifier
                    .height(rd(42f))
                    .predictionGlass()
                    .padding(end = rd(5f)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (btcMarket) {
                    Image(
                        painter = painterResource(R.drawable.token_btc_official),
                        contentDescription = "Bitcoin",
                        modifier = Modifier
                            .padding(start = rd(4f))
                            .size(rd(34f))
                            .clip(CircleShape),
                        contentScale = ContentScale.Fit
                    )
                    Spacer(Modifier.width(rd(8f)))
                } else {
                    Box(
                        Modifier
                            .padding(start = rd(6f))
                            .size(rd(30f))
                            .clip(CircleShape)
                            .background(Color(0xFFF8F8F4)),
                        contentAlignment = Alignment.Center
                    ) {
                        Image(
                            painter = painterResource(R.drawable.token_eth_official),
                            contentDescription = "Ethereum",
                            modifier = Modifier.size(rd(22f)),
                            contentScale = ContentScale.Fit
                        )
                    }
                    Spacer(Modifier.width(rd(7f)))
                }
                RefText(
                    quote?.priceUsd?.toDouble()?.predictionMoney() ?: "\u2014",
                    15f,
                    color = if (btcMarket) Color(0xFFF7931A) else PredictionPalette.white,
                    weight = FontWeight.Medium
                )
            }
            Spacer(Modifier.weight(1f))
            val timerAccent = when {
                remaining == null -> PredictionPalette.muted
                remaining <= 15 -> PredictionPalette.red
                else -> PredictionPalette.lime
            }
            Row(
                Modifier
                    .height(rd(42f))
                    .predictionGlass()
                    .padding(horizontal = rd(10f)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Canvas(Modifier.size(rd(23f))) {
                    val stroke = size.minDimension * 0.07f
                    drawCircle(
                        timerAccent.copy(alpha = 0.15f),
                        radius = (size.minDimension - stroke) / 2f,
                        style = Stroke(stroke)
                    )
                    // Sweep starts at 12 o'clock and is proportional to the seconds left out of
                    // 90. For example, 45 s left gives 180°.
                    if (remaining != null) drawArc(
                        timerAccent,
                        -90f,
                        remaining * 360f / 90,
                        false,
                        Offset(stroke / 2f, stroke / 2f),
                        Size(size.width - stroke, size.height - stroke),
                        style = Stroke(stroke, cap = StrokeCap.Round)
                    )
                    drawCircle(timerAccent, size.minDimension * 0.12f)
                }
                Spacer(Modifier.width(rd(7f)))
                RefText(
                    remaining?.let { "${it}s" } ?: "\u2014",
                    14f,
                    color = PredictionPalette.white,
                    weight = FontWeight.Medium
                )
            }
        }
    }
}
