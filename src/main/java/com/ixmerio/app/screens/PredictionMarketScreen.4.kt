package com.ixmerio.app.screens

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.BrandLogo
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

// Brand header bar with its back button, logo, title and balance pill.
@Composable
private fun PredictionBrandHeader(
    onBack: () -> Unit,
    onBalance: () -> Unit,
    balance: BigDecimal,
    usdcCollateral: Boolean
) {
    // Setting the scale first makes rounding HALF_UP, e.g. 1234.565 shows as "1,234.57", where
    // DecimalFormat's own HALF_EVEN default would give "1,234.56". US symbols keep the comma
    // grouping and dot decimal on any device locale. The string is rebuilt only when balance
    // changes.
    val balanceLabel = remember(balance) { DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US)).format(balance.setScale(2, RoundingMode.HALF_UP)) }
    // In "$$balanceLabel" the first $ is a literal dollar sign, giving "$1,234.57"; USDC
    // collateral gives "1,234.57 USDC".
    val displayBalance = if (usdcCollateral) "$balanceLabel USDC" else "$$balanceLabel"
    Row(
        modifier = Modifier.fillMaxWidth().height(rd(48f)).padding(horizontal = rd(16f)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(rd(44f))
                .predictionGlass()
                .clickable(role = Role.Button, onClick = onBack)
                .semantics { contentDescription = "Back to stocks" },
            contentAlignment = Alignment.Center
        ) {
            RefIcon("back", 23f, PredictionPalette.white)
        }
        Spacer(Modifier.width(rd(5f)))
        BrandLogo(Modifier.size(rd(25f)))
        Spacer(Modifier.width(rd(8f)))
        RefText("ACME", 16f, PredictionPalette.white, FontWeight.Bold)
        // Takes the leftover width, pushing the balance pill to the right edge.
        Spacer(Modifier.weight(1f))
        // The whole pill is one button, and its spoken description matches the visible label.
        Row(
            modifier = Modifier
                .height(rd(42f))
                .predictionGlass()
                .clickable(role = Role.Button, onClick = onBalance)
                .semantics { contentDescription = "Balance $displayBalance" }
                .padding(horizontal = rd(12f)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PredictionBanknoteIcon()
            Spacer(Modifier.width(rd(7f)))
            RefText("Balance $displayBalance", 13f, PredictionPalette.white, FontWeight.Medium)
        }
    }
}
