package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import com.ixmerio.core.stock.ChartRange

/**
 * The caller's modifier comes first in the chain, so the caller sets the size and the card styling
 * is added after it.
 */
@Composable
private fun MeteoraMetric(label: String, value: String, modifier: Modifier, valueColor: Color = WalletStyle.white) {
    // Clip runs before background so the card color follows the rounded corners, and padding comes
    // after so it insets the text inside the card.
    Column(
        modifier
            .clip(RoundedCornerShape(rd(16f)))
            .background(P.card)
            .padding(horizontal = rd(15f), vertical = rd(16f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        RefText(label, 14f, P.muted)
        Spacer(Modifier.height(rd(9f)))
        RefText(value, 20f, valueColor, weight = FontWeight.Medium)
    }
}

@Composable
internal fun MeteoraChartRanges(selectedRange: ChartRange, onSelect: (ChartRange) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(rd(43f))
            .padding(horizontal = rd(22f)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        RefText("Time", 15f)
        Spacer(Modifier.width(rd(4f)))
        // List order sets the left-to-right tab order. If selectedRange is not one of these five,
        // no tab shows as active.
        listOf(
            ChartRange.ONE_HOUR to "1H",
            ChartRange.ONE_DAY to "1D",
            ChartRange.ONE_WEEK to "1W",
            ChartRange.ONE_MONTH to "1M",
            ChartRange.YEAR_TO_DATE to "YTD"
        ).forEach { (r, label) ->
            val active = selectedRange == r
            // YTD gets 42 instead of 36 so its three-letter label fits, while the two-letter
            // labels keep the narrower width.
            Box(
                Modifier
                    .width(rd(if (r == ChartRange.YEAR_TO_DATE) 42f else 36f))
                    .height(rd(29f))
                    .clip(RoundedCornerShape(rd(9f)))
                    .background(if (active) P.card else Color.Transparent)
                    .semantics(mergeDescendants = false) {
                        // Screen readers get the active state and a per-range description, and
                        // Role.Tab announces each box as a tab.
                        selected = active
                        contentDescription = "$label token trend"
                    }
                    .clickable(role = Role.Tab) { onSelect(r) },
                contentAlignment = Alignment.Center
            ) {
                RefText(label, 15f, if (active) P.white else P.muted)
            }
        }
    }
}
