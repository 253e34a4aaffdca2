/*
 * Draws a rounded, filled metric tile with a muted uppercase label, an optional supporting note
 * under it, and a bold value at the bottom right. The outer column's SpaceBetween splits any spare
 * height between the label block and the value, so a larger minHeight pushes the value further
 * down.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd

@Composable
fun PredictionMetricCard(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = PredictionPalette.lime,
    valueSize: Float = 25f,
    minHeight: Float = 77f,
    fill: Color = Color(0xFF262626),
    valueMaxLines: Int = 1,
    supportingText: String? = null,
) {
    val shape = RoundedCornerShape(rd(13f))
    // Clip comes before background so the fill takes the rounded shape, and padding comes last so
    // it insets the content inside the fill. The minHeight is only a lower bound, so taller
    // content still grows the card.
    Column(
        modifier = modifier
            .heightIn(min = rd(minHeight))
            .clip(shape)
            .background(fill)
            .padding(
                start = rd(15f),
                top = rd(11f),
                end = rd(14f),
                bottom = rd(10f),
            ),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // Label and note are grouped so that SpaceBetween treats them as one top block rather than
        // spreading three children apart.
        Column(verticalArrangement = Arrangement.Top) {
            RefText(
                text = label.uppercase(),
                size = 11f,
                color = PredictionPalette.muted,
                modifier = Modifier.fillMaxWidth(),
            )
            // When the note is null, the spacer is skipped as well, so the label sits alone.
            if (supportingText != null) {
                Spacer(Modifier.height(rd(2f)))
                RefText(
                    text = supportingText,
                    size = 10f,
                    color = PredictionPalette.muted,
                    maxLines = 1,
                )
            }
        }
        // The value is right-aligned within the column, and valueMaxLines caps how many lines it
        // may take.
        RefText(
            text = value,
            size = valueSize,
            color = valueColor,
            weight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.End),
            maxLines = valueMaxLines,
        )
    }
}
