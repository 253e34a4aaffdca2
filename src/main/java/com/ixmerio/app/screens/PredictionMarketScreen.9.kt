package com.ixmerio.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixmerio.app.ui.rd

@Composable
private fun PredictionControls(
    stake: Int,
    onAmount: (Int) -> Unit,
    onStake: () -> Unit,
    stakeEnabled: Boolean = true,
    stakeLabel: String = "Stake"
) {
    // Held with remember, so it survives recomposition but starts closed again after the
    // composable leaves and re-enters composition.
    val amountMenuOpen = remember { mutableStateOf(false) }
    // Close the amount menu whenever staking becomes unavailable.
    LaunchedEffect(stakeEnabled) { if (!stakeEnabled) amountMenuOpen.value = false }
    Row(
        Modifier
            .fillMaxWidth()
            .height(rd(50f))
            .padding(horizontal = rd(14f), vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        PredictionControlPill(
            label = "Rules",
            accessibility = "Prediction rules",
            onClick = null,
            icon = { PredictionGlyph("info", 15f, PredictionPalette.green) }
        )

        // Takes the free width so the stake and amount pills sit at the row's end.
        Spacer(Modifier.weight(1f))

        // When staking is disabled, the accessibility text falls back to the visible label.
        PredictionControlPill(
            label = stakeLabel,
            accessibility = if (stakeEnabled) "Stake on Above, Range or Below" else stakeLabel,
            onClick = onStake,
            dropdown = true,
            enabled = stakeEnabled,
            icon = {
                PredictionGlyph("flame", 17f, if (stakeEnabled) PredictionPalette.lime else PredictionPalette.muted)
            }
        )

        Spacer(Modifier.width(rd(7f)))

        Box {
            // "$$stake" renders as a literal dollar sign followed by the value, so a stake of 25
            // shows "$25".
            PredictionControlPill(
                label = "$$stake",
                accessibility = "Choose stake value, $$stake",
                onClick = { amountMenuOpen.value = true },
                dropdown = true,
                enabled = stakeEnabled,
                icon = {
                    PredictionBanknoteIcon(
                        if (stakeEnabled) PredictionPalette.white else PredictionPalette.muted
                    )
                }
            )

            // The menu is composed only while open. Choosing a value reports it through onAmount
            // before closing, so the parent can update stake.
            if (amountMenuOpen.value) {
                PredictionAmountMenu(
                    amount = stake,
                    onSelect = {
                        onAmount(it)
                        amountMenuOpen.value = false
                    },
                    onDismiss = { amountMenuOpen.value = false }
                )
            }
        }
    }
}
