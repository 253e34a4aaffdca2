package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.Role
import com.ixmerio.app.data.MeteoraTokenChart
import com.ixmerio.app.data.MeteoraTokenChartPoint
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.SquareLogo
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import com.ixmerio.core.stock.ChartRange
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun MeteoraTrendChart(
    chart: MeteoraTokenChart?,
    loading: Boolean,
    error: String?,
    range: ChartRange,
    onRetry: () -> Unit
) {
    val points = remember(chart) {
        // Sorted so the line runs left to right and the first and last points give the time span
        // the x axis and labels use.
        chart?.points?.sortedBy { it.timestampSeconds } ?: emptyList()
    }
    // Kept in the same order as points, so values[index] matches points[index] when drawing.
    val values = remember(points) { points.map { it.priceUsd.toDouble() } }
    // Infinite or NaN extremes leave the chart without bounds
    val minValue = values.minOrNull()?.takeIf { it.isFinite() }
    val maxValue = values.maxOrNull()?.takeIf { it.isFinite() }
    // Null when there are no points or an extreme is not finite; the canvas then draws nothing.
    val bounds = if (minValue == null || maxValue == null) null else paddedChartBounds(minValue, maxValue)
    val startSeconds = points.firstOrNull()?.timestampSeconds ?: 0L
    val endSeconds = points.lastOrNull()?.timestampSeconds ?: startSeconds
    // Kept at least 1 so a single point, or points sharing one timestamp, cannot divide by zero in
    // xAt; such points sit at the left edge.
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
                SquareLogo(46f, 0.075f)
            }
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Without bounds there is nothing to scale against, so nothing is drawn.
                val currentBounds = bounds ?: return@Canvas
                val leftEdge = chartHorizontalPadding.toPx()
                val rightEdge = size.width - chartHorizontalPadding.toPx()
                val topEdge = chartTopPadding.toPx()
                val bottomEdge = size.height - chartBottomPadding.toPx()
                fun xAt(timestamp: Long): Float {
                    val progress = (timestamp - startSeconds).toFloat() / durationSeconds
                    return leftEdge + ((rightEdge - leftEdge) * progress)
                }
                fun yAt(value: Double): Float {
                    val span = currentBounds.second - currentBounds.first
                    val normalized = (value - currentBounds.first) / span
                    // Canvas y grows downward, so the top bound maps to topEdge and the bottom
                    // bound maps to bottomEdge.
                    return bottomEdge - ((bottomEdge - topEdge) * normalized.toFloat())
                }
                // Only read from index 1 onward, after the first point has set them.
                var previousX = 0f
                var previousY = 0f
                points.forEachIndexed { index, point ->
                    val x = xAt(point.timestampSeconds)
                    val y = yAt(values[index])
                    if (index > 0) {
                        drawLine(
                            color = Color.White,
                            start = Offset(previousX, previousY),
                            end = Offset(x, y),
                            strokeWidth = chartStrokeWidth.toPx(),
                            cap = StrokeCap.Round
                        )
                    }
                    // A dot marks the newest point, which is last after sorting.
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
            if (points.isEmpty()) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    RefText(
                        text = when {
                            // Loading is checked first, so a stale error is not shown during a
                            // reload.
                            loading -> "Loading token trend…"
                            error != null -> "Trend unavailable"
                            else -> "No trend for this range"
                        },
                        size = 14f,
                        color = P.muted
                    )
                    // Retry is offered on an error or an empty result, but not while a request is
                    // in flight.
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
        // Axis labels need at least two points to span a range.
        if (points.size > 1) {
            // Hour and day ranges show clock times and longer ranges show dates, both in the
            // device's zone.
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
