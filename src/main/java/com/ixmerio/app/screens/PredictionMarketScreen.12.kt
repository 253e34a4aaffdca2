package com.ixmerio.app.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import com.ixmerio.app.ui.rd

@Composable
private fun PredictionBanknoteIcon(color: Color = PredictionPalette.white) {
    Canvas(Modifier.size(rd(17f))) {
        // These stroke widths are raw pixels, so they do not grow with the icon.
        drawRoundRect(color, Offset(0f, size.height * 0.19f), Size(size.width, size.height * 0.62f), CornerRadius(size.width * 0.10f), style = Stroke(width = 1.7f))
        drawCircle(color, size.width * 0.13f, style = Stroke(width = 1.6f))
        drawCircle(color, size.width * 0.04f, Offset(size.width * 0.16f, size.height * 0.5f))
        drawCircle(color, size.width * 0.04f, Offset(size.width * 0.84f, size.height * 0.5f))
    }
}

@Composable
fun PredictionGlyph(name: String, size: Float, color: Color) {
    // Glyph outlines are defined in a 24x24 viewbox and scaled to the canvas.
    val path = remember(name) {
        Path().apply {
            // Any name other than "lock" gets the closed outline below. For "lock" this is only
            // the open shackle, and the body and keyhole are added at draw time.
            if (name == "lock") {
                moveTo(7f, 10f)
                lineTo(7f, 7f)
                cubicTo(7f, 0f, 17f, 0f, 17f, 7f)
                lineTo(17f, 10f)
            } else {
                moveTo(13f, 2f)
                cubicTo(18f, 8f, 9f, 9f, 15f, 13f)
                cubicTo(16f, 10f, 19f, 10f, 19f, 15f)
                cubicTo(19f, 24f, 5f, 24f, 5f, 15f)
                cubicTo(5f, 12f, 7f, 10f, 8f, 8f)
                cubicTo(7f, 15f, 15f, 13f, 13f, 2f)
                close()
            }
        }
    }
    Canvas(Modifier.size(rd(size))) {
        val scaleX = this.size.width / 24f
        val scaleY = this.size.height / 24f
        // The scale also applies to stroke widths, so 1.8 is in viewbox units: a 48px canvas draws
        // 3.6px lines.
        withTransform({ scale(scaleX, scaleY, Offset.Zero) }) {
            val stroke = Stroke(width = 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            drawPath(path, color, style = stroke)
            if (name == "lock") {
                drawRoundRect(color, Offset(4f, 10f), Size(16f, 12f), CornerRadius(3f, 3f), style = stroke)
                drawLine(color, Offset(12f, 14f), Offset(12f, 18f), strokeWidth = 1.8f, cap = StrokeCap.Round)
            }
        }
    }
}
