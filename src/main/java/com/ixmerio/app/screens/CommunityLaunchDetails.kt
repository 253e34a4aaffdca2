/*
 * Renders a collapsible summary of a token launch draft: a heading, a fixed route line and
 * label/value rows, with extra rows shown only after the user expands it. One saveable boolean
 * decides which rows appear and also sets the toggle's text and accessibility label. The draft's
 * numbers are formatted through helpers such as launchFeePercent and launchTokenSupplyReview.
 */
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
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd

@Composable
private fun CommunityLaunchDetails(
    draft: LaunchTokenDraft,
) {
    // The expanded flag is saved across configuration changes. Keying it on draft.symbol resets it
    // to collapsed whenever the symbol changes, so a different token opens in the short view.
    var expanded by rememberSaveable(draft.symbol) { mutableStateOf(false) }
    RefText(
        "Launch details",
        20f,
        WalletStyle.white,
        FontWeight.SemiBold,
        Modifier.semantics { heading() },
    )
    Spacer(Modifier.height(rd(7f)))
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The route label is fixed text, Meteora DBC then DAMM v2 with a chevron between them, and
        // reads nothing from the draft.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            RefText("Meteora DBC", 13f, WalletStyle.muted, FontWeight.Medium)
            Spacer(Modifier.width(rd(8f)))
            RefIcon("chevronRight", 13f, WalletStyle.muted)
            Spacer(Modifier.width(rd(8f)))
            RefText("DAMM v2", 13f, WalletStyle.muted, FontWeight.Medium)
        }
        Spacer(Modifier.height(rd(19f)))
        CommunityLaunchDetailRow("Paired with", "SOL")
        Spacer(Modifier.height(rd(13f)))
        CommunityLaunchDetailRow("Curve", draft.curvePreset)
        Spacer(Modifier.height(rd(13f)))
        // launchUsesMarketCapCurve picks how graduation is worded: a market cap in SOL, or a SOL
        // amount in the pool. The same check below decides whether the starting cap row appears.
        if (launchUsesMarketCapCurve(draft)) {
            CommunityLaunchDetailRow("Graduation", "${draft.graduationMarketCapSol} SOL cap")
        } else {
            CommunityLaunchDetailRow("Graduation", "${draft.migrationThresholdSol} SOL in pool")
        }
        // Each optional row brings its own 13-unit spacer above it, so the gaps stay even
        // whichever flags are off.
        if (expanded) {
            Spacer(Modifier.height(rd(13f)))
            CommunityLaunchDetailRow("Total supply", launchTokenSupplyReview(draft.totalSupply))
            Spacer(Modifier.height(rd(13f)))
            CommunityLaunchDetailRow("Trading fee", launchFeePercent(draft.feeBps))
            if (launchUsesMarketCapCurve(draft)) {
                Spacer(Modifier.height(rd(13f)))
                CommunityLaunchDetailRow("Starting cap", "${draft.initialMarketCapSol} SOL")
            }
            Spacer(Modifier.height(rd(13f)))
            CommunityLaunchDetailRow("Migration supply", "${draft.supplyOnMigrationPercent}%")
            if (draft.launchProtectionEnabled) {
                Spacer(Modifier.height(rd(13f)))
                // The range text starts at a fixed 10% and ends at the draft's formatted trading
                // fee.
                CommunityLaunchDetailRow("Early fees", "10% to ${launchFeePercent(draft.feeBps)}")
            }
            // The two vesting rows appear only when vestCreatorTokens is set, and then both
            // appear.
            if (draft.vestCreatorTokens) {
                Spacer(Modifier.height(rd(13f)))
                CommunityLaunchDetailRow("Vested supply", "${draft.vestedSupplyPercent}%")
                Spacer(Modifier.height(rd(13f)))
                CommunityLaunchDetailRow("Vesting", "${draft.vestingDurationMonths} months · ${draft.vestingFrequency}")
            }
        }
        Spacer(Modifier.height(rd(15f)))
        RefText(
            if (expanded) "Show less" else "Show all details",
            13f,
            WalletStyle.cream,
            FontWeight.Medium,
            Modifier
                .clickable(
                    role = Role.Button,
                    onClick = { expanded = !expanded },
                )
                .semantics {
                    // Screen readers hear the action the tap will take, not the visible link text.
                    contentDescription = if (expanded) "Collapse launch details" else "Expand launch details"
                }
        )
        Spacer(Modifier.height(rd(14f)))
        // A one-unit rule in the panel colour closes the section below the toggle.
        Box(Modifier.fillMaxWidth().height(rd(1f)).background(WalletStyle.panel))
    }
}
