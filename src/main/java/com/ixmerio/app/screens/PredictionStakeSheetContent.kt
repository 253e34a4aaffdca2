/*
 * Draws the body of a stake sheet inside a parent Column. All state arrives as parameters and
 * choices leave only through callbacks, so the composable keeps no state of its own. Each
 * PredictionDirection entry becomes a clickable zone whose target is the current price moved by
 * the band, and a tap calls onSelect. The caller must pass the new choice back as selected for the
 * highlight to move. Below the zones, nullable profit, the status text and the price-change flag
 * decide which notes appear, and canAfford picks both the button label and whether onStake or
 * onFund runs.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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

import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd

import kotlin.math.abs

/**
 * Content of the prediction stake sheet: a row of three price-zone options, the Profit readout,
 * optional status and price-change notes, and the primary Stake (or Add funds) button.
 */
@Composable
internal fun ColumnScope.PredictionStakeSheetContent(
    selected: PredictionDirection,
    price: Double,
    band: Double,
    marketSymbol: String,
    upperPrice: String,
    lowerPrice: String,
    onSelect: (PredictionDirection) -> Unit,
    enabled: Boolean,
    onStake: () -> Unit,
    onFund: () -> Unit,
    canAfford: Boolean,
    collateralSymbol: String?,
    amount: Int,
    potentialProfit: Double?,
    statusMessage: String?,
    priceChanged: Boolean,
    actionLabel: String?
) {
    // Zone picker: one selectable column per direction, showing its target price.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(rd(8f)),
        verticalAlignment = Alignment.Top
    ) {
        // Zones appear left to right in enum declaration order. Every when below is exhaustive, so
        // a new direction needs a branch in each before this compiles.
        PredictionDirection.entries.forEach { zone ->
            val isSelected = selected == zone
            val label = when (zone) {
                PredictionDirection.BELOW -> "Below"
                PredictionDirection.AROUND -> "Range"
                PredictionDirection.ABOVE -> "Upper"
            }
            val target = when (zone) {
                // The band is applied symmetrically: price 100 with band 5 gives Below 95, Range
                // 100 and Upper 105.
                PredictionDirection.BELOW -> price - band
                PredictionDirection.AROUND -> price
                PredictionDirection.ABOVE -> price + band
            }
            // The dollar sign is dropped from the formatted value; removePrefix leaves the text
            // unchanged if it does not start with one.
            val targetText = predictionMoney(target).removePrefix("\$")
            val shape = RoundedCornerShape(rd(13f))
            Column(
                modifier = Modifier.weight(1f).semantics {
                    // `selected` is set even when the row is disabled, so the current
                    // direction is still announced.
                    this.selected = isSelected
                    // The spoken bounds come from the caller's preformatted lowerPrice and
                    // upperPrice strings, not from target.
                    contentDescription = when (zone) {
                        PredictionDirection.BELOW -> "$label, $marketSymbol below $lowerPrice at round end"
                        PredictionDirection.AROUND -> "$label, $marketSymbol between $lowerPrice and $upperPrice at round end"
                        PredictionDirection.ABOVE -> "$label, $marketSymbol above $upperPrice at round end"
                    }
                }.clickable(enabled = enabled, role = Role.RadioButton) {
                    // This only reports the tap; the highlight changes when the caller recomposes
                    // with this zone as selected.
                    onSelect(zone)
                },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The disabled check comes first, so a selected zone in a disabled sheet gets a
                // muted label. The border and number below test isSelected alone and stay lime.
                val fg = when {
                    !enabled -> PredictionPalette.muted
                    isSelected -> PredictionPalette.lime
                    else -> PredictionPalette.white
                }
                val icon = when (zone) {
                    PredictionDirection.BELOW -> "chevronDown"
                    PredictionDirection.AROUND -> "minus"
                    PredictionDirection.ABOVE -> "chevronUp"
                }
                Row(horizontalArrangement = Arrangement.spacedBy(rd(4f)), verticalAlignment = Alignment.CenterVertically) {
                    RefIcon(icon, 12f, fg)
                    RefText(label, 13f, fg, FontWeight.Medium)
                }
                Spacer(Modifier.height(rd(6f)))
                // A selected zone gets a thicker lime border (1.5 instead of 1) around the same
                // dark fill.
                Box(
                    Modifier.fillMaxWidth()
                        .height(rd(42f))
                        .clip(shape)
                        .background(Color(0xFF2A2A2A))
                        .border(rd(if (isSelected) 1.5f else 1f), if (isSelected) PredictionPalette.lime else PredictionPalette.border, shape)
                        .padding(horizontal = rd(6f)),
                    contentAlignment = Alignment.Center
                ) {
                    RefText(
                        targetText,
                        16f,
                        if (isSelected) PredictionPalette.lime else PredictionPalette.white,
                        FontWeight.Bold
                    )
                }
            }
        }
    }

    Spacer(Modifier.height(rd(10f)))
    val pnl = potentialProfit
    // A null profit shows a dash. Otherwise the sign is written separately before the absolute
    // amount, so -12.5 becomes a minus sign plus predictionMoney(12.5), and zero counts as "+".
    // For colouring, null is treated as zero and stays lime.
    PredictionMetricCard(
        label = "Profit",
        value = pnl?.let { (if (it >= 0) "+" else "−") + predictionMoney(abs(it)) } ?: "—",
        modifier = Modifier.fillMaxWidth(),
        valueColor = if ((pnl ?: 0.0) < 0) PredictionPalette.red else PredictionPalette.lime,
        valueSize = 24f,
        minHeight = 72f
    )

    statusMessage?.let { message ->
        Spacer(Modifier.height(rd(9f)))
        // A long status message is cut off after three lines.
        RefText(message, 12f, PredictionPalette.orange, maxLines = 3)
    }

    // Shown when the quoted profit changed and the stake needs to be confirmed again.
    if (priceChanged) {
        Spacer(Modifier.height(rd(9f)))
        // This note is independent of statusMessage, and both can show at once.
        RefText("Profit changed. Review it and tap Stake again.", 12f, PredictionPalette.orange, maxLines = 2)
    }

    Spacer(Modifier.height(rd(10f)))
    // Branch order matters: canAfford is tested first, so actionLabel never replaces "Add funds".
    // With no collateral symbol the amount is shown in dollars, so amount 10 gives "Stake $10".
    val stakeLabel = when {
        // Without funds the button leads to funding instead of staking.
        !canAfford -> "Add funds"
        actionLabel != null -> actionLabel
        collateralSymbol == null -> "Stake \$$amount"
        else -> "Stake $amount $collateralSymbol"
    }
    // The enabled flag covers both actions, so a disabled sheet also blocks the funding path.
    PredictionSheetButton(stakeLabel, if (canAfford) onStake else onFund, enabled)
}
