package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd

// Filter option chip (radio-style) and the market status row with its retry control.
@Composable
private fun MeteoraFilterOption(label: String, active: Boolean, onSelect: () -> Unit) {
    // The selected state plus the RadioButton role let accessibility services announce which
    // option is chosen, not just its colour.
    Row(
        modifier = Modifier.fillMaxWidth().height(rd(44f)).clip(RoundedCornerShape(rd(10f))).background(if (active) P.chip else P.card).semantics { selected = active }.clickable(role = Role.RadioButton, onClick = onSelect).padding(horizontal = rd(10f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RefText(label, 16f, if (active) P.lime else P.white, modifier = Modifier.weight(1f))
        if (active) Box(modifier = Modifier.size(rd(6f)).background(P.lime, CircleShape))
    }
}

@Composable
fun MeteoraMarketStatus(empty: Boolean, loading: Boolean, error: String?, onRetry: (() -> Unit)?) {
    // Error takes precedence over loading, so a failed refresh keeps showing the failure even
    // while a retry is loading. With content present, no error and no load, nothing is drawn at
    // all.
    val message = when {
        error != null -> "Tokens unavailable"
        loading -> if (empty) "Loading tokens…" else "Updating tokens…"
        empty -> "No tokens available"
        else -> return
    }
    Row(Modifier.fillMaxWidth().padding(vertical = rd(18f)), verticalAlignment = Alignment.CenterVertically) {
        RefText(message, 14f, if (error == null) WalletStyle.muted else P.pink, modifier = Modifier.weight(1f), maxLines = 3)
        // The button is hidden while loading, even after an error, so a retry cannot be fired
        // twice. It reads "Retry" after an error and "Refresh" on an empty list.
        if (!loading && (error != null || empty) && onRetry != null) {
            Spacer(Modifier.width(rd(12f)))
            Box(modifier = Modifier.clip(CircleShape).background(WalletStyle.circle).clickable(role = Role.Button, onClick = onRetry).padding(horizontal = rd(14f), vertical = rd(9f))) { RefText(if (error != null) "Retry" else "Refresh", 13f, WalletStyle.white, FontWeight.Medium) }
        }
    }
}
