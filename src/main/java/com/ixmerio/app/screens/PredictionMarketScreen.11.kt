package com.ixmerio.app.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd

// Pill-shaped control button with an optional dropdown chevron.
// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun PredictionControlPill(
    label: String,
    accessibility: String,
    onClick: (() -> Unit)?,
    dropdown: Boolean = false,
    enabled: Boolean = true,
    icon: @Composable () -> Unit,
) {
    // Clicks are attached only when onClick is non-null, so a null handler gives a display-only
    // pill. The description is still set either way. With enabled false, clicks are ignored and
    // the text and chevron turn muted.
    Row(
        modifier = Modifier
            .height(rd(40f))
            .predictionGlass()
            .then(if (onClick != null) Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick) else Modifier)
            .semantics { contentDescription = accessibility }
            .padding(horizontal = rd(10f)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Spacer(Modifier.width(rd(6f)))
        RefText(label, 14f, if (enabled) PredictionPalette.white else PredictionPalette.muted, FontWeight.Medium)
        if (dropdown) {
            Spacer(Modifier.width(rd(8f)))
            Box(Modifier.width(rd(1f)).height(rd(16f)).background(PredictionPalette.border))
            Spacer(Modifier.width(rd(8f)))
            RefIcon("chevronUp", 10f, if (enabled) PredictionPalette.white else PredictionPalette.muted)
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Icons
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun PredictionInfoIcon(size: Float) {
    Canvas(Modifier.size(rd(size))) {
        // The canvas is square, so r serves as both the radius and the centre coordinate.
        val r = this.size.minDimension / 2f
        // The stroke is centred on the path, so the ring's outer edge reaches 0.83r + 0.065r ≈
        // 0.9r and stays inside the canvas.
        drawCircle(PredictionPalette.muted, radius = r * 0.83f, style = Stroke(width = r * 0.13f))
        // With r = 10, the dot sits at y = 5.8 and the stem runs from y = 9 to 14.5.
        drawCircle(PredictionPalette.muted, radius = r * 0.09f, center = Offset(r, r * 0.58f))
        drawLine(
            PredictionPalette.muted,
            Offset(r, r * 0.9f),
            Offset(r, r * 1.45f),
            strokeWidth = r * 0.14f,
            cap = StrokeCap.Round,
        )
    }
}
