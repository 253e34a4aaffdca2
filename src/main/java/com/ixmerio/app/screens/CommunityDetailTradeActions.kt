/*
 * Draws a rounded, shadowed bar holding up to two pill buttons, Sell then Buy, each shown only
 * when its show flag is true. The caller owns the in-progress flags and callbacks. While a flag is
 * true, the matching button takes the WalletStyle.circle background, ignores taps and switches its
 * label and accessibility text. Repeat taps therefore cannot fire the callback again until the
 * caller clears the flag.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import com.ixmerio.core.stock.ChartRange

/**
 * If both show flags are false, the bar is still drawn as an empty shadowed panel made only of its
 * inner padding.
 */
@Composable
private fun CommunityDetailTradeActions(
    showBuy: Boolean,
    showSell: Boolean,
    buyInProgress: Boolean,
    sellInProgress: Boolean,
    onBuy: () -> Unit,
    onSell: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Modifier order matters here. The bottom padding sits outside the shadow, the shadow is drawn
    // before the clip so it is not cut off, and the final padding insets the buttons within the
    // panel background.
    Row(
        modifier
            .padding(bottom = rd(18f))
            .shadow(rd(10f), CircleShape)
            .clip(CircleShape)
            .background(WalletStyle.panel)
            .padding(rd(5f)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showSell) {
            // Background, visible label and content description are all chosen from the same
            // in-progress flag, so screen-reader text matches what is shown.
            val sellBg = if (sellInProgress) WalletStyle.circle else P.sellRed
            val sellDesc = if (sellInProgress) "Selling token" else "Sell token"
            // With enabled false, clickable drops taps and the button role stays, so the disabled
            // state is seen through the changed description.
            Row(
                Modifier
                    .width(rd(122f))
                    .height(rd(58f))
                    .clip(CircleShape)
                    .background(sellBg)
                    .clickable(
                        enabled = !sellInProgress,
                        role = Role.Button,
                        onClick = onSell
                    )
                    .semantics { contentDescription = sellDesc },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                RefText(
                    if (sellInProgress) "Selling…" else "Sell",
                    18f,
                    WalletStyle.white,
                    FontWeight.SemiBold
                )
            }
        }
        if (showBuy) {
            // The 5-unit gap is added only when both buttons show, so a lone Buy button sits at
            // the start just as a lone Sell does.
            if (showSell) Spacer(Modifier.width(rd(5f)))
            val buyBg = if (buyInProgress) WalletStyle.circle else P.lime
            val buyDesc = if (buyInProgress) "Buying token" else "Buy token"
            Row(
                Modifier
                    .width(rd(122f))
                    .height(rd(58f))
                    .clip(CircleShape)
                    .background(buyBg)
                    .clickable(
                        enabled = !buyInProgress,
                        role = Role.Button,
                        onClick = onBuy
                    )
                    .semantics { contentDescription = buyDesc },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // While buying, the plus icon and its spacer are left out, so only the text is
                // centred in the pill.
                if (!buyInProgress) {
                    RefIcon("plus", 24f, WalletStyle.ink)
                    Spacer(Modifier.width(rd(8f)))
                }
                // Buy text is ink on lime, or muted while in progress; Sell text stays white in
                // both states.
                RefText(
                    if (buyInProgress) "Buying…" else "Buy",
                    18f,
                    if (buyInProgress) WalletStyle.muted else WalletStyle.ink,
                    FontWeight.Medium
                )
            }
        }
    }
}

// Flat placeholder trend: the range is ignored and 20 equal values are returned.
@Suppress("UNUSED_PARAMETER")
fun spxtrLocalTrendValues(range: ChartRange): List<Float> = List(20) { 0.5f }
