/*
 * Draws a pill-shaped row of five round tab buttons and reports taps through onSelect without
 * holding any selection state itself. The caller owns the selected tab and must pass the new value
 * back in for the highlight to move. avatarVariant is handed on to ProfileAvatar on the Account
 * button.
 */
package com.ixmerio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import com.ixmerio.app.ui.ProfileAvatar
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd

// Bottom tab bar: one round button per root tab; the Account tab shows the profile avatar.
@Composable
fun StockDock(selected: RootTab, onSelect: (RootTab) -> Unit, modifier: Modifier = Modifier, avatarVariant: Int = 0) {
    // The bottom padding comes before clip and background, so that gap stays outside the pill. The
    // last padding comes after them, so the buttons sit inset inside it.
    Row(
        modifier.padding(bottom = rd(18f)).clip(CircleShape).background(WalletStyle.panel).padding(rd(5f)),
        horizontalArrangement = Arrangement.spacedBy(rd(6f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This list fixes the on-screen order from left to right.
        listOf(RootTab.Home, RootTab.Markets, RootTab.Predictions, RootTab.Community, RootTab.Account).forEach { tab ->
            val isSelected = tab == selected
            // Screen readers hear Markets as "Stocks", which differs from its enum name.
            val description = when (tab) { RootTab.Home -> "Home"; RootTab.Markets -> "Stocks"; RootTab.Predictions -> "Predictions"; RootTab.Community -> "Community"; RootTab.Account -> "Account" }
            // clip comes before clickable, so the tap ripple stays inside the circle. The selected
            // semantics let accessibility services report which tab is active.
            Box(
                Modifier.size(rd(58f)).clip(CircleShape)
                    .background(if (isSelected) WalletStyle.cream else WalletStyle.circle)
                    .clickable(role = Role.Tab) { onSelect(tab) }
                    .semantics { contentDescription = description; this.selected = isSelected },
                contentAlignment = Alignment.Center,
            ) {
                when (tab) {
                    // The avatar gets no selection tint; only the background fill and semantics
                    // mark it as selected.
                    RootTab.Account -> ProfileAvatar(avatarVariant, Modifier.fillMaxSize())
                    // A selected icon is ink on cream, while an unselected one is cream at 70%
                    // alpha on the circle colour.
                    RootTab.Home -> RefIcon("walletHome", 25f, if (isSelected) WalletStyle.ink else WalletStyle.cream.copy(alpha = 0.7f))
                    RootTab.Markets -> RefIcon("walletMarkets", 25f, if (isSelected) WalletStyle.ink else WalletStyle.cream.copy(alpha = 0.7f))
                    RootTab.Predictions -> RefIcon("walletActivity", 25f, if (isSelected) WalletStyle.ink else WalletStyle.cream.copy(alpha = 0.7f))
                    RootTab.Community -> RefIcon("community", 25f, if (isSelected) WalletStyle.ink else WalletStyle.cream.copy(alpha = 0.7f))
                }
            }
        }
    }
}
