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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.window.Dialog
import com.ixmerio.app.ui.LocalReferenceFont
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd
import com.ixmerio.app.ui.rs
import java.util.Locale
import kotlin.math.abs

@Composable
fun MeteoraMarketControlsDialog(
    search: String,
    onSearchChange: (String) -> Unit,
    movement: MarketMovement,
    onMovementChange: (MarketMovement) -> Unit,
    sort: MarketSort,
    onSortChange: (MarketSort) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = rd(610f))
                .clip(RoundedCornerShape(rd(22f)))
                .background(P.card)
                .padding(rd(20f)),
            horizontalAlignment = Alignment.Start
        ) {
            RefText("Search & filters", 20f, weight = FontWeight.Bold)
            Spacer(Modifier.height(rd(18f)))
            BasicTextField(
                value = search,
                onValueChange = onSearchChange,
                singleLine = true,
                textStyle = TextStyle(color = P.white, fontSize = rs(17f), fontFamily = LocalReferenceFont.current),
                cursorBrush = SolidColor(P.lime),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onDismiss() }),
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = "Search by token name or symbol" }
                    .clip(CircleShape)
                    .background(P.chip)
                    .padding(horizontal = rd(16f), vertical = rd(14f)),
                decorationBox = { innerTextField ->
                    // Placeholder shown while the query is empty
                    Box {
                        // The placeholder sits in the same Box under innerTextField and appears
                        // only while the query is empty.
                        if (search.isEmpty()) {
                            RefText("Search by token name or symbol", 17f, P.muted)
                        }
                        innerTextField()
                    }
                }
            )
            Spacer(Modifier.height(rd(12f)))
            // weight with fill = false lets this list shrink and scroll under the dialog's max
            // height, so the title, search field and buttons stay visible.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start
            ) {
                RefText("Tokens", 14f, P.muted)
                // Options follow the declaration order of MarketMovement.entries.
                MarketMovement.entries.forEach { item ->
                    MeteoraFilterOption(item.label, movement == item) { onMovementChange(item) }
                }
                Spacer(Modifier.height(rd(12f)))
                RefText("Sort", 14f, P.muted)
                // List order is the order shown on screen; the enum's own order is not used here.
                listOf(
                    MarketSort.DEFAULT to "Top 24h volume",
                    MarketSort.VOLUME_DESC to "Volume: high to low",
                    MarketSort.VOLUME_ASC to "Volume: low to high",
                    MarketSort.CHANGE_DESC to "Change: high to low",
                    MarketSort.CHANGE_ASC to "Change: low to high",
                    MarketSort.NAME_ASC to "Name A–Z",
                    MarketSort.NAME_DESC to "Name Z–A"
                ).forEach { (item, label) ->
                    MeteoraFilterOption(label, sort == item) { onSortChange(item) }
                }
            }
            Spacer(Modifier.height(rd(18f)))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(rd(10f))) {
                // Reset leaves the dialog open, so the cleared state shows at once.
                Box(
                    Modifier
                        .weight(1f)
                        .height(rd(44f))
                        .clip(CircleShape)
                        .background(P.chip)
                        .clickable(role = Role.Button, onClick = onReset),
                    Alignment.Center
                ) { RefText("Reset", 16f) }
                // Done only dismisses. Every selection has already been reported through its
                // callback.
                Box(
                    Modifier
                        .weight(1f)
                        .height(rd(44f))
                        .clip(CircleShape)
                        .background(P.lime)
                        .clickable(role = Role.Button, onClick = onDismiss),
                    Alignment.Center
                ) { RefText("Done", 16f, P.background) }
            }
        }
    }
}

@Composable
private fun MeteoraFilterOption(label: String, active: Boolean, onSelect: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = rd(2f))
            .clip(RoundedCornerShape(rd(12f)))
            .background(if (active) Color(0xFF172025) else Color.Transparent)
            .clickable(role = Role.RadioButton, onClick = onSelect)
            .padding(horizontal = rd(12f), vertical = rd(10f)),
        contentAlignment = Alignment.CenterStart
    ) {
        RefText(label, 14f, if (active) P.lime else P.white)
    }
}

private fun formatUsdCompact(amount: Double): String {
    // NaN and infinities become 0.0, which falls through to the "<$0.0001" branch.
    val safe = amount.takeIf { it.isFinite() } ?: 0.0
    val absolute = abs(safe)
    return when {
        // Example: 1_234_567.0 takes the M branch as 1.234567, which gives "$1.23M"; 2_000.0 gives
        // "2.00", trimmed to "$2K".
        absolute >= 1_000_000_000.0 -> "$${formatMarketCompact(safe / 1_000_000_000.0)}B"
        absolute >= 1_000_000.0 -> "$${formatMarketCompact(safe / 1_000_000.0)}M"
        absolute >= 1_000.0 -> "$${formatMarketCompact(safe / 1_000.0)}K"
        absolute >= 1.0 -> "$${formatMarketCompact(safe)}"
        absolute >= 0.0001 -> {
            // Locale.US keeps '.' as the separator so the dot trim works; a comma locale would
            // leave trailing zeros. Example: 0.5 gives "0.5000", then "$0.5".
            val value = "%.4f".format(Locale.US, safe).trimEnd('0').trimEnd('.')
            "$$value"
        }
        else -> "<$0.0001"
    }
}

/**
 * The decimal point from "%.2f" is always present, so zeros are trimmed only after it and integer
 * zeros survive: 10.0 gives "10.00", then "10.", then "10". Trimming the dot first would leave
 * "10.00". Only the magnitude is printed; the caller supplies any prefix.
 */
private fun formatMarketCompact(value: Double): String = "%.2f"
    .format(Locale.US, abs(value))
    .trimEnd('0')
    .trimEnd('.')
