package com.ixmerio.app.screens

import androidx.compose.foundation.clickable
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd

// Watch panel: shows the round countdown and an optional button for viewing the result.
@Composable
private fun PredictionWatchPanel(
        remainingSeconds: Int?,
        onViewResult: (() -> Unit)?
) {
        // The first padding sits outside predictionGlass and the second inside it, so swapping
        // them changes which space the glass covers.
        Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14f.rd(), vertical = 7f.rd())
                        .height(62f.rd())
                        .predictionGlass(RoundedCornerShape(20f.rd())).padding(horizontal = 13f.rd()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
        ) {
                Box(
                        Modifier.size(29f.rd())
                                .predictionGlass(),
                        contentAlignment = Alignment.Center
                ) { RefIcon("eye", size = 15f, color = PredictionPalette.muted) }
                Spacer(Modifier.width(11f.rd()))
                // weight(1f) takes all leftover width, which pushes the result button to the end
                // even with Arrangement.Start.
                Column(Modifier.weight(1f)) {
                        RefText("Watch only", size = 13f, color = PredictionPalette.white,
                                weight = FontWeight.Medium)
                        Spacer(Modifier.height(3f.rd()))
                        // A null count shows the waiting text; 5 gives "Next round in 5s".
                        RefText(
                                remainingSeconds?.let { "Next round in ${it}s" }
                                        ?: "Waiting for round time",
                                size = 11f,
                                color = PredictionPalette.muted
                        )
                }
                // A null callback hides the button entirely rather than showing it disabled.
                if (onViewResult != null) {
                        // clickable comes before padding, so the padded area also receives taps.
                        Box(
                                Modifier.height(36f.rd())
                                        .predictionGlass()
                                        .clickable(role = Role.Button, onClick = onViewResult)
                                        .padding(horizontal = 10f.rd()),
                                contentAlignment = Alignment.Center
                        ) {
                                RefText("View result", size = 11f, color = PredictionPalette.white,
                                        weight = FontWeight.Medium)
                        }
                }
        }
}
