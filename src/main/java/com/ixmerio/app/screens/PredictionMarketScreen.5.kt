package com.ixmerio.app.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.R
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd

// Quote header of a prediction round: the price, the pool profit and loss, the countdown ring
// and, on the BTC market, the opening round price.
@Composable
private fun PredictionQuoteHeader(
    round: PredictionPreviewRound,
    poolProfitLoss: Double,
    btcMarket: Boolean,
    modifier: Modifier
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Row(
                modifier = Modifier
                    .height(rd(42f))
                    .predictionGlass()
                    .padding(end = rd(5f)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                if (btcMarket) {
                    Image(
                        painter = painterResource(R.drawable.token_btc_official),
                        contentDescription = "Bitcoin",
                        modifier = Modifier.padding(start = rd(4f)).size(rd(34f)).clip(CircleShape),
                        contentScale = ContentScale.Fit
                    )
                    Spacer(Modifier.width(rd(8f)))
                } else {
                    // The ETH icon sits smaller inside a light circular backdrop, unlike the
                    // full-size BTC icon.
                    Box(
                        modifier = Modifier.padding(start = rd(6f)).size(rd(30f)).clip(CircleShape).background(Color(0xFFF8F8F4)),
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
                // The price is white before the round starts or while it equals the anchor. Above
                // the anchor it is lime and below it is red; the BTC market uses
                // PredictionPalette, the other uses P.
                RefText(
                    predictionMoney(round.price),
                    15f,
                    if (!round.started || round.price == round.anchor) PredictionPalette.white else if (round.price > round.anchor) (if (btcMarket) PredictionPalette.lime else P.lime) else (if (btcMarket) PredictionPalette.red else P.pink),
                    FontWeight.Medium
                )
                Spacer(Modifier.width(rd(9f)))
                // NaN or infinite pool values display as zero rather than reaching the formatter.
                val profitLossValue = poolProfitLoss.takeIf { it.isFinite() } ?: 0.0
                // Values within ±0.005 of zero count as flat and stay white, matching the zero
                // text below.
                val profitLossColor = when {
                    profitLossValue > 0.005 -> PredictionPalette.lime
                    profitLossValue < -0.005 -> PredictionPalette.red
                    else -> PredictionPalette.white
                }
                val profitLossText = when {
                    profitLossValue > 0.005 -> "+${predictionMoney(profitLossValue)}"
                    // Shows a true minus sign (U+2212) before the magnitude. For example, -12.5
                    // becomes "−" followed by predictionMoney(12.5).
                    profitLossValue < -0.005 -> "\u2212${predictionMoney(-profitLossValue)}"
                    else -> predictionMoney(0.0)
                }
                Row(
                    modifier = Modifier
                        .height(rd(32f))
                        .predictionGlass()
                        .padding(horizontal = rd(9f)),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    RefText("P/L", 11f, PredictionPalette.muted, FontWeight.Medium)
                    Spacer(Modifier.width(rd(5f)))
                    RefText(
                        profitLossText,
                        13f,
                        profitLossColor,
                        FontWeight.Medium
                    )
                }
            }
            // The weighted spacer pushes the timer to the far end of the row.
            Spacer(Modifier.weight(1f))
            // Turns red only while running with 15 s or fewer left.
            val timerColor = if (round.running && round.remaining <= 15) PredictionPalette.red else PredictionPalette.lime
            Row(modifier = Modifier.height(rd(42f)).predictionGlass().padding(horizontal = rd(10f)), verticalAlignment = Alignment.CenterVertically) {
                Canvas(modifier = Modifier.size(rd(23f))) {
                    // The stroke is 7% of the smaller canvas side, so ring thickness scales with
                    // the rendered size.
                    val stroke = size.minDimension * 0.07f
                    // The radius is reduced by one stroke width, so the faint track ring lines up
                    // with the arc's inset bounds.
                    drawCircle(timerColor.copy(alpha = 0.15f), radius = (size.minDimension - stroke) / 2f, style = Stroke(stroke))
                    // Sweep grows with the time left, a full circle at 90 s. For example, 45 s
                    // gives 45 × 360 / 90 = 180°. It starts at -90° (the top) and is inset by half
                    // a stroke on each side, so the round cap stays inside the canvas.
                    drawArc(timerColor, -90f, round.remaining * 360f / 90f, false, Offset(stroke / 2f, stroke / 2f), Size(size.width - stroke, size.height - stroke), style = Stroke(stroke, cap = StrokeCap.Round))
                    drawCircle(timerColor, size.minDimension * 0.12f)
                }
                Spacer(Modifier.width(rd(7f)))
                RefText("${round.remaining}s", 14f, PredictionPalette.white, FontWeight.Medium)
            }
        }
        // The opening price row appears only once 2000 ms of the round have elapsed.
        if (btcMarket && round.elapsedMillis >= 2000L) {
            Spacer(Modifier.height(rd(4f)))
            Row(
                modifier = Modifier
                    .height(rd(22f))
                    .predictionGlass()
                    .padding(horizontal = rd(9f)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                RefText("Opening Round Price", 10f, PredictionPalette.muted, FontWeight.Medium)
                Spacer(Modifier.width(rd(6f)))
                RefText(
                    predictionMoney(round.anchor),
                    11f,
                    PredictionPalette.white,
                    FontWeight.Medium
                )
            }
        }
    }
}
