package com.ixmerio.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.rd
import com.ixmerio.app.ui.RefText
import java.math.BigDecimal
import kotlin.math.abs

@Composable
private fun PredictionPositionBar(
    round: PredictionPreviewRound,
    tradeOutValue: BigDecimal? = null,
    tradeOutPnl: BigDecimal? = null,
    marketSymbol: String = "ETH",
    enabled: Boolean = true,
    onSell: () -> Unit
) {
    val stake = round.stake
    // A missing position value falls back to the stake, so the profit reads as zero rather than
    // failing.
    val value = round.positionValue ?: stake
    val pnl = value - stake
    val pnlColor = if (pnl < -0.005) P.pink else PredictionPalette.lime
    // Within ±0.005 the sign is dropped and zero is shown, so amounts that would round to a zero
    // figure never read as "+" or "−". For example, −0.004 shows as zero in lime. The minus is
    // U+2212 and goes before the magnitude.
    val pnlLabel = when {
        pnl > 0.005 -> "+${predictionMoney(pnl)}"
        pnl < -0.005 -> "−${predictionMoney(-pnl)}"
        else -> predictionMoney(0.0)
    }
    // Padding before the glass background is outer margin. Padding after it is inner spacing, so
    // their order matters.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = rd(14f), vertical = rd(8f))
            .predictionGlass(RoundedCornerShape(rd(18f)))
            .padding(horizontal = rd(14f), vertical = rd(12f))
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                RefText(if (round.active) "Prediction Placed: ${round.direction?.label.orEmpty()}" else "Position traded out", 14f, PredictionPalette.white, FontWeight.Bold, maxLines = 1)
                Spacer(Modifier.height(rd(5f)))
                RefText(if (round.active) "Entry $marketSymbol ${predictionMoney(round.entryPrice?.toDouble() ?: round.anchor)} · Stake ${predictionMoney(stake)}" else "${round.remaining}s left in this round", 11f, PredictionPalette.muted, maxLines = 1)
            }
            Spacer(Modifier.width(rd(10f)))
            PredictionMetricCard(if (round.active) "Profit" else "Trade out value", if (round.active) pnlLabel else predictionMoney(tradeOutValue?.toDouble() ?: 0.0), Modifier.width(rd(139f)), if (round.active) pnlColor else PredictionPalette.white, 18f, 61f)
        }
        Spacer(Modifier.height(rd(11f)))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A null trade-out P/L counts as 0 and gets "+". The sign is added here and only the
            // absolute value is formatted.
            RefText(if (round.active) "Pool start ${predictionMoney(round.anchor)}" else "P/L ${if ((tradeOutPnl?.toDouble() ?: 0.0) >= 0.0) "+" else "−"}${predictionMoney(abs(tradeOutPnl?.toDouble() ?: 0.0))}", 11f, PredictionPalette.muted, modifier = Modifier.weight(1f), maxLines = 1)
            if (round.active) {
                // The sell button appears only while the round is active.
                Box(
                    modifier = Modifier
                        .height(rd(40f))
                        .predictionGlass()
                        .clickable(enabled = enabled, role = Role.Button, onClick = onSell)
                        .padding(horizontal = rd(16f)),
                    contentAlignment = Alignment.Center
                ) { RefText("Trade out", 13f, PredictionPalette.white, FontWeight.Medium) }
            }
        }
    }
}
