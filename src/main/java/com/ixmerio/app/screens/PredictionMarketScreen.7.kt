package com.ixmerio.app.screens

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd

// Banner for a prediction round: glass panel with a lock glyph while the position is open
// and a check once it is closed or the round is settled, plus the round's status text.
@Composable
private fun PredictionRoundBanner(round: PredictionPreviewRound, marketSymbol: String, closedValue: Double?, modifier: Modifier = Modifier) = Row(
    modifier.fillMaxWidth().predictionGlass(RoundedCornerShape(20f.rd())).padding(horizontal = 13f.rd(), vertical = 12f.rd()), verticalAlignment = Alignment.CenterVertically
) {
    // Both a closed position and a settled round get the check, so the lock appears only while
    // neither applies.
    Box(Modifier.size(29f.rd()).predictionGlass(), contentAlignment = Alignment.Center) { if (closedValue != null || round.settled) RefIcon("check", 15f, PredictionPalette.muted) else PredictionGlyph("lock", 15f, PredictionPalette.muted) }
    Spacer(Modifier.width(11f.rd()))
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Same precedence as the subtitle: settled beats closed, and closed beats open, so the
        // title and subtitle never disagree.
        RefText(if (round.settled) "Round complete" else if (closedValue != null) "Position closed" else "Position open", 13f, PredictionPalette.white, FontWeight.Medium)
        Spacer(Modifier.height(3f.rd()))
        // Branch order matters: a settled round shows its outcome even if the position was also
        // traded out. AROUND reads as "inside" the band, and any other outcome uses its lowercased
        // label.
        val sub = when { round.settled -> "$marketSymbol finished ${if (round.outcome == PredictionDirection.AROUND) "inside" else round.outcome.label.lowercase()} the starting-price band."; closedValue != null -> "Traded out at ${predictionMoney(closedValue)} · ${round.remaining}s left"; else -> "${round.remaining}s left" }
        RefText(sub, 10f, PredictionPalette.muted, maxLines = 2)
    }
}
