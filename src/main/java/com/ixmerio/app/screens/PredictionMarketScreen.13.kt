package com.ixmerio.app.screens

import android.graphics.Paint
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.R
import com.ixmerio.app.data.PythEthSnapshot
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// This file shows part of the PredictionMarketScreen top-level members: the PredictionChart
// composable, which keeps the price window, follow and pan state and draws the chart.
// Members used here but declared in other parts of the file:
// private fun allowedLowOf(allowedLow: MutableDoubleState): Double
// private fun setAllowedLow(allowedLow: MutableDoubleState, value: Double)
// private fun allowedHighOf(allowedHigh: MutableDoubleState): Double
// private fun setAllowedHigh(allowedHigh: MutableDoubleState, value: Double)
// private fun followCenterOf(followCenter: MutableDoubleState): Double
// private fun setFollowCenter(followCenter: MutableDoubleState, value: Double)
// fun userCenterOf(userCenter: MutableState<Double?>): Double?
// fun setUserCenter(userCenter: MutableState<Double?>, value: Double)
// private fun clampCenter(visibleSpan: Double, allowedLow: MutableDoubleState, allowedHigh: MutableDoubleState, center: Double): Double
// private suspend fun snapBackToFollow(pan: ScrollableState, viewport: Animatable<PredictionChartViewport, AnimationVector2D>, visibleSpan: Double, targetViewport: PredictionChartViewport, userCenter: MutableState<Double?>)
// @Composable fun Modifier.predictionGlass(): Modifier (with one optional parameter)

private fun plotY(top: Float, bottom: Float, low: Double, span: Double, price: Double) =
    bottom - (((price - low) / span).toFloat() * (bottom - top))

private fun plotX(left: Float, width: Float, start: Float, second: Float) =
    left + (((second - start) / 90f) * width)

/**
 * Low and high are animated as separate vector components, so both bounds tween together.
 */
private val PredictionChartViewportConverter =
    TwoWayConverter<PredictionChartViewport, AnimationVector2D>(
        convertToVector = { AnimationVector2D(it.low, it.high) },
        convertFromVector = { PredictionChartViewport(it.v1, it.v2) }
    )

@Composable
private fun PredictionChart(
    round: PredictionPreviewRound,
    snapshot: PythEthSnapshot,
    marketSymbol: String,
    modifier: Modifier
) {
    val points = round.points
    // points must be non-empty, because minOf, maxOf, first and last all throw on an empty list.
    val observed = points.minOf { it.price } to points.maxOf { it.price }
    // This is keyed only to the round and band, so the vertical scale stays fixed while points
    // arrive. Example: anchor 3000, band 5 and observed 2995..3008 give high 3010, low 2990 and
    // span 20 + max(1.5, 10) = 30.
    val span = remember(round.roundId, round.band) {
        val high = maxOf(observed.second, round.anchor + round.band * 2)
        val low = minOf(observed.first, round.anchor - round.band * 2)
        (high - low) + maxOf(1.5, round.band * 2)
    }
    val overscan = maxOf(40.0, round.band * 2)
    val allowedLow = remember(round.roundId) {
        // The lower pan bound never goes below zero. The overscan adds at least 40 beyond the data
        // or the span.
        mutableDoubleStateOf((min(observed.first, round.price - span / 2.0) - overscan).coerceAtLeast(0.0))
    }
    val allowedHigh = remember(round.roundId) {
        mutableDoubleStateOf(max(observed.second, round.price + span / 2.0) + overscan)
    }
    val followCenter = remember(round.roundId) { mutableDoubleStateOf(round.price) }
    val userCenter = remember(round.roundId) { mutableStateOf<Double?>(null) }
    val isPriceLocked by remember { derivedStateOf { userCenterOf(userCenter) != null } }

    LaunchedEffect(round.price, observed.first, observed.second) {
        val newLow = (min(observed.first, round.price - span / 2.0) - overscan).coerceAtLeast(0.0)
        val newHigh = max(observed.second, round.price + span / 2.0) + overscan
        // The allowed range only widens within a round, never shrinks.
        if (newLow < allowedLowOf(allowedLow)) setAllowedLow(allowedLow, newLow)
        if (newHigh > allowedHighOf(allowedHigh)) setAllowedHigh(allowedHigh, newHigh)
        // The follow center stays put while the price is within 30% of the span of it. Once the
        // price leaves that zone, the center moves just enough to keep the price at its edge. With
        // span 30 and center 3000, a price of 3010 moves the center to 3001.
        val margin = span * 0.30
        val visibleCenter = followCenterOf(followCenter)
        val target = when {
            round.price < visibleCenter - margin -> round.price + margin
            round.price > visibleCenter + margin -> round.price - margin
            else -> visibleCenter
        }
        setFollowCenter(
            followCenter,
            clampCenter(span, allowedLow, allowedHigh, target)
        )
    }
    val followLow = followCenterOf(followCenter) - span / 2.0
    val followHigh = followCenterOf(followCenter) + span / 2.0
    val targetViewport = PredictionChartViewport(followLow.toFloat(), followHigh.toFloat())
    val viewport = remember(round.roundId) {
        Animatable(targetViewport, PredictionChartViewportConverter)
    }
    // Settled rounds move the window faster (180 ms) than live ones (500 ms).
    LaunchedEffect(round.roundId, targetViewport) {
        viewport.animateTo(
            targetViewport,
            tween(if (round.settled) 180 else 500, easing = LinearEasing)
        )
    }

    val latestSnapshot = rememberUpdatedState(snapshot)
    var targetSecond by remember(round.roundId) { mutableFloatStateOf(round.elapsedMillis / 1_000f) }
    // Rounds occupy fixed 90-second slots, and without a round id the current slot comes from the
    // snapshot clock. At nowMillis 1,000,045,000 the slot starts at 999,990,000, which is 55 s
    // earlier.
    val startedAt = 90_000L * (round.roundId ?: Math.floorDiv(snapshot.nowMillis(), 90_000L))
    LaunchedEffect(round.roundId, round.settled) {
        if (round.settled) { targetSecond = 90f; return@LaunchedEffect }
        while (isActive) {
            withFrameNanos { }
            // The snapshot is read through rememberUpdatedState, so new snapshots don't restart
            // this loop. targetSecond only moves forward, and the loop ends once 90 s is reached.
            val measured = ((latestSnapshot.value.nowMillis() - startedAt) / 1_000f).coerceIn(0f, 90f)
            if (measured > targetSecond) targetSecond = measured
            if (measured >= 90f) return@LaunchedEffect
        }
    }
    val latestPoint = points.last()
    // The head animates as an offset from the anchor, which keeps more Float precision than the
    // absolute price would.
    val targetHeadPrice = (latestPoint.price - round.anchor).toFloat()
    val animatedHead = remember(round.roundId) { Animatable(targetHeadPrice) }
    LaunchedEffect(round.roundId, latestPoint.second, targetHeadPrice) {
        if (round.settled) animatedHead.snapTo(targetHeadPrice)
        else animatedHead.animateTo(targetHeadPrice, tween(750, easing = LinearEasing))
    }

    val density = LocalDensity.current
    val unit = with(density) { rd(1f).toPx() }
    val linePath = remember { Path() }
    val spreadPath = remember { Path() }
    // This is a Gaussian profile sampled at 41 points for x from -1 to 1 in steps of 0.05. The
    // weight is 1 at index 20 and exp(-2.6) ≈ 0.074 at both ends.
    val spreadWeights = remember { FloatArray(41) { index -> val x = index / 20f - 1f; exp(-x * x * 2.6f) } }
    val dash = remember(unit) { PathEffect.dashPathEffect(floatArrayOf(3f * unit, 4f * unit)) }
    val context = LocalContext.current
    val labelPaint = remember(context, unit) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = PredictionPalette.white.copy(alpha = .75f).toArgb()
            textSize = 10f * unit
            textAlign = Paint.Align.RIGHT
            typeface = context.resources.getFont(R.font.roboto)
        }
    }
    // Locale.US fixes the grouping and decimal separators regardless of device locale.
    val priceFormat = remember { DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US)) }
    val coordinateScope = rememberCoroutineScope()

    BoxWithConstraints(modifier) {
        // The factor .67 matches the plot band from 23% to 90% of the height, so scroll pixels use
        // the same price scale as the drawing. The floor of 1 keeps the scroll division away from
        // zero.
        val chartHeightPx = with(LocalDensity.current) { maxHeight.toPx() * .67f }.coerceAtLeast(1f)
        val latestChartHeight = rememberUpdatedState(chartHeightPx)
        // Turns a drag of delta pixels into a price move of delta * span / chart height. For
        // example, with span 30 over 670 px, a 67 px drag moves 3.0. The first drag starts from
        // the animated viewport's midpoint. The return value reports only the pixels left after
        // clampCenter, so drags past the allowed bounds stay unconsumed.
        val scrollState = rememberScrollableState { delta ->
            val base = userCenterOf(userCenter)
                ?: ((viewport.value.low + viewport.value.high) / 2).toDouble()
            val target = clampCenter(
                span,
                allowedLow,
                allowedHigh,
                base + delta * span / latestChartHeight.value
            )
            setUserCenter(userCenter, target)
            ((target - base) * latestChartHeight.value / span).toFloat()
        }

        // Backdrop: diagonal hatching right of the vertical center line, plus horizontal
        // grid lines; the paths are rebuilt only when the size changes.
        Box(
            Modifier.fillMaxSize().drawWithCache {
                val liveX = size.width * 0.50f
                val allowed = Path()
                // Starting one height left of liveX makes the first 45° stroke end exactly at
                // liveX on the top edge. The clip below hides everything left of it.
                var x = liveX - size.height
                while (x < size.width) {
                    allowed.moveTo(x, size.height)
                    allowed.lineTo(x + size.height, 0f)
                    x += 15f * unit
                }
                val grid = Path()
                // Grid rows sit at 23%, 45.3%, 67.7% and 90% of the height, the same rows the
                // price labels use.
                repeat(4) { index ->
                    val y = size.height * (.23f + .67f * index / 3f)
                    grid.moveTo(0f, y); grid.lineTo(size.width, y)
                }
                grid.moveTo(liveX, 0f); grid.lineTo(liveX, size.height)
                onDrawBehind {
                    clipRect(liveX, 0f, size.width, size.height) {
                        drawPath(allowed, PredictionPalette.border.copy(alpha = .55f), style = Stroke(width = .6f * unit))
                    }
                    drawPath(grid, PredictionPalette.border.copy(alpha = .75f), style = Stroke(width = .45f * unit))
                }
            }
        )

        Canvas(Modifier.fillMaxSize().scrollable(scrollState, Orientation.Vertical).semantics {
            contentDescription = "$marketSymbol price chart. Scroll vertically to inspect prices."
        }) {
            val visible = viewport.value
            val midpoint = userCenterOf(userCenter)
                ?: ((visible.low + visible.high) / 2).toDouble()
            val low = midpoint - span / 2; val high = midpoint + span / 2
            val top = size.height * .23f; val bottom = size.height * .90f
            val left = size.width * .01f; val right = size.width * .95f
            val liveX = size.width * .50f
            // coerceIn throws if the first point lies past 90 s. Because currentSecond never
            // exceeds 90, windowStart is always 0 and the x axis spans the whole round.
            val currentSecond = targetSecond.coerceIn(points.first().second.toFloat(), 90f)
            val windowStart = (currentSecond - 90f).coerceAtLeast(0f)
            val headX = plotX(left, right - left, windowStart, currentSecond)
                .coerceIn(left, right)
            val headPrice = round.anchor + animatedHead.value
            val headY = plotY(top, bottom, low, span, headPrice)

            // The spread bulges leftward from the right edge by up to 11% of the width. It covers
            // ±38% of the plot height around the head and is drawn only right of the live line.
            clipRect(liveX, top, size.width, bottom) {
                val center = headY; val travel = bottom - top
                spreadPath.reset(); spreadPath.moveTo(size.width, center - travel * .38f)
                repeat(41) { index ->
                    val offset = index / 20f - 1f
                    val half = size.width * .11f * spreadWeights[index]
                    spreadPath.lineTo(size.width - half, center + offset * travel * .38f)
                }
                spreadPath.lineTo(size.width, center + travel * .38f); spreadPath.close()
                drawPath(spreadPath, PredictionPalette.purple.copy(alpha = .85f))
            }
            clipRect(0f, top, size.width, bottom) {
                if (round.started) listOf(round.anchor - round.band, round.anchor + round.band).forEach { price ->
                    val y = plotY(top, bottom, low, span, price)
                    drawLine(
                        PredictionPalette.lime.copy(alpha = .30f),
                        Offset(0f, y), Offset(size.width, plotY(top, bottom, low, span, price)),
                        strokeWidth = 1f, pathEffect = dash
                    )
                }
                drawLine(
                    PredictionPalette.lime.copy(alpha = .32f), Offset(headX, headY),
                    Offset(size.width, headY), strokeWidth = 1f, pathEffect = dash
                )
                linePath.reset()
                linePath.moveTo(
                    plotX(left, right - left, windowStart, points.first().second.toFloat()),
                    plotY(top, bottom, low, span, points.first().price)
                )
                // The loop stops at the first point past currentSecond, so points must be ordered
                // by second. The last point is skipped here and drawn below at the animated headY,
                // so the line meets the moving head.
                for (index in 1 until points.lastIndex) {
                    if (points[index].second > currentSecond) break
                    linePath.lineTo(
                        plotX(left, right - left, windowStart, points[index].second.toFloat()),
                        plotY(top, bottom, low, span, points[index].price)
                    )
                }
                if (latestPoint.second <= currentSecond) linePath.lineTo(
                    plotX(left, right - left, windowStart, latestPoint.second.toFloat()),
                    headY
                )
                linePath.lineTo(headX, headY)
                // Clipping to the plot's x range trims the round stroke caps at the edges.
                clipRect(left, 0f, right, size.height) {
                    drawPath(
                        linePath, PredictionPalette.lime,
                        style = Stroke(
                            width = 1.8f * unit,
                            cap = StrokeCap.Round, join = StrokeJoin.Round
                        )
                    )
                }
                drawCircle(
                    PredictionPalette.lime.copy(alpha = .10f),
                    8f * unit, Offset(headX, headY)
                )
                drawCircle(
                    PredictionPalette.lime.copy(alpha = .38f),
                    4f * unit, Offset(headX, headY)
                )
                drawCircle(PredictionPalette.lime, 2.7f * unit, Offset(headX, headY))
            }
            // This centers the label text on its grid line. With ascent -9 and descent 2, the
            // baseline shifts down 3.5 px.
            val baseline = -(labelPaint.ascent() + labelPaint.descent()) / 2f
            // Labels run from high at the top grid line to low at the bottom, one per grid line.
            repeat(4) { index ->
                val value = high - span * index / 3.0
                drawContext.canvas.nativeCanvas.drawText(
                    priceFormat.format(value), size.width - 12f * unit,
                    top + (bottom - top) * index / 3f + baseline, labelPaint
                )
            }
        }
        // The button shows only while the user has panned. snapBackToFollow is suspending, so it
        // runs in the composition's coroutine scope.
        if (isPriceLocked) {
            Row(
                Modifier.align(Alignment.BottomStart).padding(start = rd(14f), bottom = rd(12f))
                    .height(rd(36f))
                    .predictionGlass()
                    .clickable(role = Role.Button) {
                        coordinateScope.launch {
                            snapBackToFollow(
                                scrollState, viewport, span, targetViewport, userCenter
                            )
                        }
                    }
                    .padding(horizontal = rd(11f)), verticalAlignment = Alignment.CenterVertically
            ) {
                RefIcon("priceMarker", 13f, PredictionPalette.lime)
                Spacer(Modifier.width(rd(6f)))
                RefText(
                    "Follow $marketSymbol", 11f, PredictionPalette.white, FontWeight.Medium
                )
            }
        }
    }
}
