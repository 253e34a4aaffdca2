package com.ixmerio.app.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import com.ixmerio.app.data.MeteoraTokenChartPoint
import com.ixmerio.app.ui.P
import java.math.BigDecimal
import java.math.RoundingMode

internal fun meteoraUsdVolume(value: BigDecimal?): String {
    if (value == null) return "—"
    val units = listOf(
        BigDecimal("1000000000") to "B",
        BigDecimal("1000000") to "M",
        BigDecimal("1000") to "K",
    )
    // Units run largest first, so the first match is the biggest unit that fits; values under
    // 1000, negatives included, get no suffix.
    val unit = units.firstOrNull { value >= it.first }
    // Dividing keeps one decimal, e.g. 1234567 gives 1.2 and "$1.2M", and 1000 gives 1.0, shown as
    // "$1K".
    val scaled = if (unit == null) value else value.divide(unit.first, 1, RoundingMode.HALF_UP)
    val decimals = when {
        // Amounts below 1 keep two decimals, e.g. 0.456 gives "$0.46"; 1 to 999 round to whole
        // dollars.
        unit == null && scaled < BigDecimal.ONE -> 2
        unit != null -> 1
        else -> 0
    }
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
        // A flat series has equal bounds; 1.0 avoids dividing by zero and puts every point on the
        // bottom.
        val denominator = (bounds.second - bounds.first).takeIf { it > 0.0 } ?: 1.0
        val path = Path()
        points.forEachIndexed { index, point ->
            val cx = left + ((point.timestampSeconds - firstTime).toDouble() / span).toFloat()
                .coerceIn(0f, 1f) * plotWidth
            // Canvas y grows downward, so higher values are subtracted from the bottom.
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
