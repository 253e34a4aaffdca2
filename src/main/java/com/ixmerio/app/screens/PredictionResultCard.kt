/*
 * Presents a settled prediction's outcome in two forms: a Compose card on screen and an ARGB
 * bitmap for export. Both take the headline, its won or lost accent colour and the label and value
 * rows from the same private extensions, so a change to those texts or colours reaches both. The
 * bitmap does not reuse the composable; it repeats the layout with fixed pixel positions on a
 * Canvas, so a layout change to the card has to be repeated there.
 */
package com.ixmerio.app.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd

/**
 * The lines a result card shows, top to bottom, shared by the card on screen and the exported image.
 */
private fun PredictionResultData.cardLines(): List<Pair<String, String>> = listOf(
    "Position" to direction.label,
    "Stake" to (stakeUsd?.let { predictionMoney(it.toDouble()) } ?: predictionMoney(stake.toDouble())),
    "Payout" to predictionMoney(payoutUsd ?: 0.0),
    "Start price" to predictionMoney(anchor),
    "Final price" to predictionMoney(finalPrice),
    "Band" to "±${predictionMoney(band)}",
)

private fun PredictionResultData.headline(): String = if (won) "You won" else "You lost"

private fun PredictionResultData.accent(): Color = if (won) PredictionPalette.lime else PredictionPalette.red

@Composable
fun PredictionResultCard(result: PredictionResultData, modifier: Modifier = Modifier) {
    Column(
        modifier
            .background(Brush.verticalGradient(listOf(Color(0xFF1E1E1E), Color.Black)))
            .padding(rd(26f)),
        verticalArrangement = Arrangement.Top,
    ) {
        RefText("ELEVEN · ${result.marketSymbol} 90s", 13f, PredictionPalette.muted, FontWeight.Medium)
        // The weighted spacer takes the column's free height and pushes the headline and rows to
        // the bottom. This only works when the caller's modifier gives the column a bounded
        // height.
        Spacer(Modifier.weight(1f))
        RefText(result.headline(), 40f, result.accent(), FontWeight.Bold)
        Spacer(Modifier.height(rd(22f)))
        result.cardLines().forEach { (label, value) ->
            Row(Modifier.fillMaxWidth().padding(vertical = rd(5f))) {
                RefText(label, 14f, PredictionPalette.muted, modifier = Modifier.weight(1f))
                RefText(value, 14f, PredictionPalette.white, FontWeight.Medium)
            }
        }
    }
}

/**
 * Draws the result card into a 960 × 1400 bitmap, the card's own 0.6857 aspect ratio.
 */
fun renderPredictionResultBitmap(context: Context, result: PredictionResultData): Bitmap {
    val width = 960
    val height = 1400
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color(0xFF141414).toArgb())
    val margin = 72f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT }
    paint.textSize = 34f
    paint.color = PredictionPalette.muted.toArgb()
    // drawText treats y as the text baseline, so with the 72 px margin and 34 px text the header's
    // baseline sits at 106 px.
    canvas.drawText("ELEVEN · ${result.marketSymbol} 90s", margin, margin + 34f, paint)
    paint.typeface = Typeface.DEFAULT_BOLD
    paint.textSize = 110f
    paint.color = result.accent().toArgb()
    // The headline's baseline is at 1400 × 0.52 = 728 px.
    canvas.drawText(result.headline(), margin, height * 0.52f, paint)
    paint.textSize = 38f
    // Rows start 120 px lower, at 848 px, and step down 76 px each, so the six rows sit at 848
    // through 1228 px, inside the 1400 px height.
    var y = height * 0.52f + 120f
    // One Paint serves both columns, so typeface, colour and alignment are set again on every row
    // before each drawText.
    result.cardLines().forEach { (label, value) ->
        paint.typeface = Typeface.DEFAULT
        paint.color = PredictionPalette.muted.toArgb()
        paint.textAlign = Paint.Align.LEFT
        canvas.drawText(label, margin, y, paint)
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.color = PredictionPalette.white.toArgb()
        paint.textAlign = Paint.Align.RIGHT
        // With right alignment, x is the text's right edge, so values end at 960 − 72 = 888 px and
        // mirror the left margin.
        canvas.drawText(value, width - margin, y, paint)
        y += 76f
    }
    return bitmap
}
