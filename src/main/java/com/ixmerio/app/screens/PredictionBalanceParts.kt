/*
 * Shared pieces for the prediction balance screens: dollar formatting, keypad entry, buttons,
 * history rows and transfer overlays. balanceDollars is the one money format. balanceAmountSize
 * measures its output, so "$1,234.50" (9 characters) draws at 54 and "$12,345.67" (10 characters)
 * draws at 44. nextBalanceAmount is a pure string step that is applied once per key press. The
 * transfer composables choose their wording from the transfer direction, and the processing
 * overlay also checks the failed flag.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Aliases so the balance screens share the prediction palette's red and green and the wallet's
 * secondary text colour.
 */
internal val balanceRed = PredictionPalette.red
internal val balanceMuted = WalletStyle.secondaryText
internal val balanceGreen = PredictionPalette.green

/**
 * US-formatted dollars with cents, rounded half up: 1234.565 gives "$1,234.57".
 */
internal fun balanceDollars(value: BigDecimal): String =
    "$" + DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US)).format(value.setScale(2, RoundingMode.HALF_UP))

/**
 * The balance figure shrinks as its text grows, so large balances still fit on one line.
 */
internal fun balanceAmountSize(value: BigDecimal): Float = when (balanceDollars(value).length) {
    in 0..9 -> 54f
    in 10..12 -> 44f
    else -> 36f
}

/**
 * The amount after one keypad key: digits replace a lone "0", one decimal point with at most two
 * decimals, at most nine whole digits, and ⌫ drops the last character, leaving "0" when empty.
 */
internal fun nextBalanceAmount(text: String, key: String): String = when (key) {
    "⌫" -> text.dropLast(1).ifEmpty { "0" }
    "." -> if ('.' in text) text else "$text."
    else -> when {
        // A lone "0" is replaced, so "0" then "5" gives "5", and "0" then "0" stays "0". "0." is
        // not "0", so decimals after a point append normally.
        text == "0" -> key
        '.' in text -> if (text.substringAfter('.').length < 2) text + key else text
        // This branch is reached only without a point, so the length equals the count of whole
        // digits: "123456789" plus "1" stays unchanged. The "." key has no length check, so
        // "123456789.99" can still be typed.
        text.length < 9 -> text + key
        else -> text
    }
}

/**
 * When disabled, the button swaps to muted colours and clickable(enabled = false) ignores taps.
 * The optional icon name goes to RefIcon with an 8-unit gap before the label.
 */
@Composable
internal fun BalanceCreamButton(label: String, icon: String?, enabled: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(rd(54f))
            .background(if (enabled) WalletStyle.cream else WalletStyle.circle, CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val color = if (enabled) WalletStyle.ink else WalletStyle.muted
        if (icon != null) {
            RefIcon(icon, 19f, color)
            Spacer(Modifier.width(rd(8f)))
        }
        RefText(label, 16f, color, FontWeight.SemiBold)
    }
}

@Composable
internal fun BalanceOutlineButton(label: String, onClick: () -> Unit) {
    // A secondary action drawn as a hairline outline with no fill, at the same full width as the
    // cream button.
    Box(
        Modifier.fillMaxWidth().height(rd(46f))
            .border(rd(1f), WalletStyle.hairline, CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { RefText(label, 14f, Color.White, FontWeight.Medium) }
}

@Composable
internal fun PredictionBalanceHistoryRow(item: PredictionBalanceHistoryItem) {
    // The icon and the sign both come from the incoming flag, not from the amount itself. Outgoing
    // amounts use the "−" minus sign.
    Row(Modifier.fillMaxWidth().padding(vertical = rd(11f)), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(rd(38f)).background(WalletStyle.panel, CircleShape), contentAlignment = Alignment.Center) {
            RefIcon(if (item.incoming) "deposit" else "arrowUpRight", 17f, Color.White)
        }
        Spacer(Modifier.width(rd(12f)))
        Column(Modifier.weight(1f)) {
            RefText(item.title, 15f, Color.White, FontWeight.Medium, maxLines = 1)
            RefText(item.detail, 12f, balanceMuted, maxLines = 1)
        }
        // Performance rows are coloured by their sign; funding rows stay white.
        RefText(
            (if (item.incoming) "+" else "−") + balanceDollars(item.amountUsd),
            15f,
            if (!item.performance) Color.White else if (item.incoming) balanceGreen else balanceRed,
            FontWeight.Medium,
        )
    }
}

@Composable
internal fun PredictionTransferProcessingOverlay(
    direction: PredictionBalanceTransferDirection,
    failed: Boolean,
    onTryAgain: () -> Unit,
    onBackHome: () -> Unit,
) {
    // A translucent black layer dims whatever is behind it. The text is centred, with 28 units of
    // side padding.
    Column(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).padding(horizontal = rd(28f)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val adding = direction == PredictionBalanceTransferDirection.ADD
        // failed is checked first, so a failed transfer reads "Transfer failed" in either
        // direction.
        RefText(
            when {
                failed -> "Transfer failed"
                adding -> "Adding money…"
                else -> "Withdrawing…"
            },
            22f, Color.White, FontWeight.SemiBold,
        )
        Spacer(Modifier.height(rd(8f)))
        RefText(
            if (failed) "Your balance has not changed." else "This takes a moment.",
            14f, balanceMuted,
        )
        // The recovery buttons appear only on failure. While the transfer is processing, the
        // overlay offers no way out.
        if (failed) {
            Spacer(Modifier.height(rd(28f)))
            BalanceCreamButton("Try again", null, true, onTryAgain)
            Spacer(Modifier.height(rd(10f)))
            BalanceOutlineButton("Back home", onBackHome)
        }
    }
}

@Composable
internal fun PredictionTransferSuccess(direction: PredictionBalanceTransferDirection) {
    // An opaque black full screen with a green check. Any direction other than ADD reads as a
    // completed withdrawal.
    Column(
        Modifier.fillMaxSize().background(Color.Black),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(rd(64f)).background(balanceGreen, CircleShape), contentAlignment = Alignment.Center) {
            RefIcon("check", 30f, Color.Black)
        }
        Spacer(Modifier.height(rd(18f)))
        RefText(
            if (direction == PredictionBalanceTransferDirection.ADD) "Money added" else "Withdrawal complete",
            22f, Color.White, FontWeight.SemiBold,
        )
    }
}
