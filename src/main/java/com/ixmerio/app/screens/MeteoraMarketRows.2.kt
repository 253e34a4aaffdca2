package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd

/*
 * Shows the empty-result message in the Meteora market list, with a
 * control to clear the active filters.
 */
@Composable
fun MeteoraMarketNoMatches(
    onClear: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = rd(18f)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The weight takes the width the button leaves, pushing the button to the row's end.
        RefText(
            "No matching tokens",
            14f,
            WalletStyle.muted,
            modifier = Modifier.weight(1f),
        )
        // Order matters: clip comes before background and clickable, so both the fill and the
        // press ripple follow the circle. Padding comes after clickable, so the padded area is
        // part of the touch target.
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .background(WalletStyle.circle)
                .clickable(role = Role.Button, onClick = onClear)
                .padding(horizontal = rd(14f), vertical = rd(10f)),
        ) {
            RefText("Clear filters", 13f, WalletStyle.white, weight = FontWeight.Medium)
        }
    }
}
