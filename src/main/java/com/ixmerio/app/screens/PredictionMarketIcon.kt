/*
 * Draws a small round badge for a prediction direction, taking one palette colour per direction
 * and using it both as a faint fill behind the badge and at full strength for the glyph centred in
 * it.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.rd

/**
 * A round badge with the direction's arrow: up for Above, a bar for Range, down for Below.
 */
@Composable
fun PredictionMarketIcon(direction: PredictionDirection) {
    // The when covers all three directions with no else branch, so a direction added to the enum
    // stops compilation here until it is given a colour.
    val color = when (direction) {
        PredictionDirection.ABOVE -> PredictionPalette.lime
        PredictionDirection.AROUND -> PredictionPalette.orange
        PredictionDirection.BELOW -> PredictionPalette.red
    }
    Box(Modifier.size(rd(34f)).background(color.copy(alpha = 0.16f), CircleShape), contentAlignment = Alignment.Center) {
        RefIcon(
            when (direction) {
                PredictionDirection.ABOVE -> "chevronUp"
                PredictionDirection.AROUND -> "minus"
                PredictionDirection.BELOW -> "chevronDown"
            },
            17f,
            color,
        )
    }
}
