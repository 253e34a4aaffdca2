package com.ixmerio.app.screens

import android.graphics.Paint
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.nativeCanvas
import com.ixmerio.app.data.PythEthQuote
import com.ixmerio.app.data.PythEthSnapshot
import java.text.DecimalFormat

private fun predictionBetweenRoundsClockSnapshot(
    clockSnapshotDelegate: State<PythEthSnapshot>
): PythEthSnapshot = clockSnapshotDelegate.value

/**
 * Draws the hatching to the right of [hatchStart], then the grid over the whole surface.
 */
private fun drawHatchedFrame(
    hatchStart: Float,
    grid: Path,
    referenceUnit: Float,
    hatching: Path,
    drawScope: DrawScope
) = drawScope.run {
    clipRect(left = hatchStart) {
        drawPath(
            hatching,
            color = PredictionPalette.border.copy(alpha = 0.55f),
            style = Stroke(referenceUnit * 0.6f)
        )
    }
    drawPath(
        path = grid,
        color = PredictionPalette.border.copy(alpha = 0.75f),
        style = Stroke(referenceUnit * 0.45f)
    )
}

private fun drawPriceChart(
    observations: List<PythEthQuote>,
    viewport: Animatable<PredictionChartViewport, AnimationVector2D>,
    windowStart: Long,
    roundLength: Long,
    firstObservedMillis: Long,
    playheadSecond: MutableFloatState,
    firstPrice: Double,
    headPrice: Animatable<Float, AnimationVector1D>,
    axisPaint: Paint,
    axisFormat: DecimalFormat,
    referenceUnit: Float,
    latestObservation: PythEthQuote?,
    guideDashes: androidx.compose.ui.graphics.PathEffect,
    drawScope: DrawScope
) = drawScope.run {
    val chartTop = size.height * 0.23f
    val chartBottom = size.height * 0.90f
    val chartLeft = size.width * 0.01f
    val chartRight = size.width * 0.95f
    // With no observations nothing is drawn, not even the axis labels.
    if (observations.isEmpty()) return@run
    val visible = viewport.value
    // Floored so a flat price range does not divide by zero in priceToY.
    val span = (visible.high - visible.low).coerceAtLeast(0.01)
    // Seconds from the first observation to round end, floored at 1 to avoid dividing by zero;
    // e.g. 300000 ms remaining gives 300 s.
    val totalSeconds = ((windowStart + roundLength - firstObservedMillis) / 1000f).coerceAtLeast(1f)
    val playhead = playheadSecond.floatValue.coerceIn(0f, totalSeconds)
    val headUsd = firstPrice + headPrice.value
    fun secondsFromStart(quote: PythEthQuote) =
        (quote.publishTime * 1000L - firstObservedMillis) / 1000f
    fun secondToX(second: Float) =
        chartLeft + (second / totalSeconds).coerceIn(0f, 1f) * (chartRight - chartLeft)
    // visible.low maps to chartBottom and visible.high to chartTop; prices outside the range fall
    // outside the band and are clipped below.
    fun priceToY(price: Double) =
        (chartBottom - ((price - visible.low) / span).toFloat() * (chartBottom - chartTop))
    val priceLine = Path().apply {
        moveTo(chartLeft, priceToY(observations.first().priceUsd.toDouble()))
        // Index 0 is already the path start and the last index is never drawn here; the newest
        // point comes from latestObservation at the animated head price.
        for (index in 1 until observations.lastIndex) {
            val observation = observations[index]
            val observedSecond = secondsFromStart(observation)
            if (observedSecond <= playhead) lineTo(secondToX(observedSecond), priceToY(observation.priceUsd.toDouble()))
        }
        latestObservation?.takeIf { secondsFromStart(it) <= playhead }?.let {
            lineTo(secondToX(secondsFromStart(it)), priceToY(headUsd))
        }
        // Extends the line to the playhead so it keeps moving between price ticks.
        lineTo(secondToX(playhead), priceToY(headUsd))
    }
    val headPoint = Offset(secondToX(playhead), priceToY(headUsd))
    clipRect(top = chartTop, bottom = chartBottom) {
        drawLine(
            color = PredictionPalette.lime.copy(alpha = 0.32f),
            start = headPoint,
            end = Offset(size.width, headPoint.y),
            strokeWidth = referenceUnit,
            pathEffect = guideDashes
        )
        // Keeps the round stroke caps inside the chart's horizontal bounds.
        clipRect(left = chartLeft, right = chartRight) {
            drawPath(
                priceLine,
                color = PredictionPalette.lime,
                style = Stroke(referenceUnit * 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
        }
        drawCircle(PredictionPalette.lime.copy(alpha = 0.10f), referenceUnit * 8f, headPoint)
        drawCircle(PredictionPalette.lime.copy(alpha = 0.38f), referenceUnit * 4f, headPoint)
        drawCircle(PredictionPalette.lime, referenceUnit * 2.7f, headPoint)
    }
    // ascent() is negative, so this offset centres each label vertically on its grid line.
    val textBaseline = -(axisPaint.ascent() + axisPaint.descent()) / 2f
    repeat(4) { i ->
        val price = visible.high - span * i / 3
        val y = chartTop + (chartBottom - chartTop) * i / 3 + textBaseline
        drawContext.canvas.nativeCanvas.drawText(
            axisFormat.format(price), size.width - referenceUnit * 12f, y, axisPaint
        )
    }
}
