/*
 * Builds the order screen's pieces for buying or selling a stock token from plain parameters, and
 * reports every tap through callbacks. The caller owns the typed input, the chosen payment asset
 * and the destination. The only local state is the payment chip's on-screen bounds. OrderSide sets
 * the direction: on a buy the payment asset is paid and the token received, while on a sale the
 * chips swap cards and the route arrow reverses. keypadInput is a pure step that
 * OrderBottomControls applies to the current input before handing the result to onInputChange.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.purchase.PurchaseDestination
import com.ixmerio.app.purchase.PurchasePaymentAsset
import com.ixmerio.app.purchase.PurchaseUiState
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.SolanaLogo
import com.ixmerio.app.ui.rd
import com.ixmerio.core.stock.Stock
import com.ixmerio.core.stock.StockLogoReference
import com.ixmerio.core.stock.flow.OrderSide
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

// The trade screen's pieces (TradeScreenContent draws them): the toolbar, the pay and receive
// cards, the route, the quote card, the keypad with its action, the destination menu and the
// payment asset rows.

/** An amount as typed: plain digits, no exponent, no trailing zeros ("0" for zero). */
internal fun tradePlain(value: BigDecimal): String =
    if (value.signum() == 0) "0" else value.stripTrailingZeros().toPlainString()

/** A USD amount with grouping and two decimals ("1,234.50"), without the dollar sign. */
internal fun tradeMoney(value: BigDecimal): String =
    DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US)).format(value.setScale(2, RoundingMode.HALF_UP))

/** The held value of a payment asset ("$125.00"), or that it is not known. */
internal fun paymentValueLabel(asset: PurchasePaymentAsset): String =
    asset.usdValue?.let { "$" + tradeMoney(it) } ?: "Balance unavailable"

/**
 * A top bar with a back button and a title chosen by side: BUY reads "Buy SYMBOL", and any other
 * side reads "Sell SYMBOL".
 */
@Composable
internal fun OrderToolbar(side: OrderSide, symbol: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().height(rd(56f)).padding(horizontal = rd(12f)), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(rd(40f)).clip(CircleShape).clickable(role = Role.Button, onClick = onBack).semantics { contentDescription = "Back" },
            contentAlignment = Alignment.Center,
        ) { RefIcon("back", 22f) }
        RefText(if (side == OrderSide.BUY) "Buy $symbol" else "Sell $symbol", 18f, P.white, FontWeight.SemiBold, Modifier.padding(start = rd(8f)))
    }
}

/**
 * What is paid and what is received. On a buy the payment asset is paid for the stock token (the
 * destination); on a sale the stock token is paid for the payment asset. The payment chip opens
 * the payment selector, the token chip the destination menu.
 */
@Composable
internal fun OrderPayReceiveCards(
    side: OrderSide,
    payText: String,
    stock: Stock,
    stockLogoReference: StockLogoReference?,
    paymentAsset: PurchasePaymentAsset?,
    destination: PurchaseDestination?,
    receiveEstimate: BigDecimal?,
    receiveValueUsd: BigDecimal?,
    receiveIsIndicative: Boolean,
    isRobinhoodTeslaPreview: Boolean,
    receiveSymbol: String?,
    placeholder: String,
    paymentSelectorEnabled: Boolean,
    destinationEnabled: Boolean,
    onChoosePayment: (Rect) -> Unit,
    onChooseDestination: () -> Unit,
    paymentBalanceLabel: String?,
) {
    // This holds the payment chip's latest bounds in root coordinates, updated on each layout. A
    // tap passes them to onChoosePayment so the caller can place the selector at the chip.
    var paymentBounds by remember { mutableStateOf(Rect.Zero) }
    // Each chip is defined once as a lambda so that side can place it in either card. Each chip is
    // composed exactly once per layout.
    val paymentChip = @Composable {
        OrderChip(
            paymentAsset?.symbol ?: "Pay with",
            "Payment asset ${paymentAsset?.symbol ?: "not chosen"}",
            paymentSelectorEnabled,
            Modifier.onGloballyPositioned { paymentBounds = it.boundsInRoot() },
        ) { onChoosePayment(paymentBounds) }
    }
    // Without a chosen destination the token chip falls back to the stock's own symbol. It passes
    // a plain Modifier, so its bounds are not tracked.
    val tokenChip = @Composable {
        OrderChip(destination?.symbol ?: stock.symbol, "Stock token ${destination?.symbol ?: stock.symbol}", destinationEnabled, Modifier, onChooseDestination)
    }
    val buy = side == OrderSide.BUY
    // An explicit balance label wins. Otherwise a buy shows the payment asset's held value, and a
    // sale with no label shows no note.
    OrderCard("You pay", paymentBalanceLabel ?: paymentAsset?.takeIf { buy }?.let(::paymentValueLabel)) {
        // The weight gives the amount all the width the chip leaves over, and one line keeps long
        // input from pushing the chip down.
        RefText(payText, 30f, P.white, FontWeight.Light, Modifier.weight(1f).semantics { contentDescription = "Pay amount" }, maxLines = 1)
        if (buy) paymentChip() else tokenChip()
    }
    Spacer(Modifier.height(rd(10f)))
    // For example, 2.500 that is indicative, with the symbol "X", becomes "≈ 2.5 X". Without an
    // estimate, the placeholder shows below in smaller muted text.
    val estimate = receiveEstimate?.let { (if (receiveIsIndicative) "≈ " else "") + tradePlain(it) + (receiveSymbol?.let { symbol -> " $symbol" } ?: "") }
    // The receive card's USD value is hidden whenever the preview flag is set, even when a value
    // is known.
    OrderCard("You receive", receiveValueUsd?.takeUnless { isRobinhoodTeslaPreview }?.let { "$" + tradeMoney(it) }) {
        RefText(estimate ?: placeholder, if (estimate != null) 22f else 17f, if (estimate != null) P.white else P.muted,
            modifier = Modifier.weight(1f).semantics { contentDescription = "Receive amount" }, maxLines = 1)
        // On a sale the payment chip sits in this card, so the bounds reported to onChoosePayment
        // come from here.
        if (buy) tokenChip() else paymentChip()
    }
}

/**
 * A card with a title row, an optional note on the right and one content row. The content gets
 * RowScope so callers can use weight.
 */
@Composable
private fun OrderCard(title: String, note: String?, content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    // Padding before clip and background makes an outer margin, and the padding after them spaces
    // the content inside the rounded card.
    Column(Modifier.padding(horizontal = rd(20f)).fillMaxWidth().clip(RoundedCornerShape(rd(20f))).background(P.card).padding(rd(16f))) {
        Row(Modifier.fillMaxWidth()) {
            RefText(title, 13f, P.muted, modifier = Modifier.weight(1f))
            if (note != null) RefText(note, 13f, P.muted)
        }
        Spacer(Modifier.height(rd(8f)))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, content = content)
    }
}

/**
 * A disabled chip stays visible but ignores taps and drops its arrow. The caller's modifier comes
 * first, so onGloballyPositioned measures the whole chip.
 */
@Composable
private fun OrderChip(label: String, description: String, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier.clip(CircleShape).background(P.chip).clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description }.padding(horizontal = rd(14f), vertical = rd(8f)),
    ) { RefText(label + if (enabled) "  ▾" else "", 15f, P.white, FontWeight.SemiBold, maxLines = 1) }
}

/** The route: from the payment asset (with its balance) to the stock token, on Solana. */
@Composable
internal fun OrderRouteRow(
    side: OrderSide,
    stock: Stock,
    stockImageReference: StockLogoReference?,
    paymentAsset: PurchasePaymentAsset?,
    paymentBalance: String?,
    availableBalance: BigDecimal?,
    destination: PurchaseDestination?,
    destinations: List<PurchaseDestination>,
    nativeSolanaAvailable: String?,
    paymentSelectorEnabled: Boolean,
    destinationEnabled: Boolean,
    onChooseToken: () -> Unit,
    onChooseStock: () -> Unit,
) {
    Row(Modifier.padding(horizontal = rd(22f), vertical = rd(12f)).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        SolanaLogo(18f)
        val token = destination?.symbol ?: stock.symbol
        val asset = paymentAsset?.symbol ?: "—"
        // The arrow follows side, as in the cards. The text opens the payment selector only while
        // paymentSelectorEnabled is true.
        RefText(if (side == OrderSide.BUY) "$asset → $token" else "$token → $asset", 14f, P.white,
            modifier = Modifier.padding(start = rd(8f)).clickable(enabled = paymentSelectorEnabled, onClick = onChooseToken))
        // The weight pushes the token count to the row's end.
        RefText(nativeSolanaAvailable ?: "on Solana", 14f, P.muted, modifier = Modifier.padding(start = rd(6f)).weight(1f))
        // The count appears only when more than one destination exists, since there is nothing to
        // switch to otherwise.
        if (destinations.size > 1) {
            RefText("${destinations.size} tokens", 13f, P.muted, modifier = Modifier.clickable(enabled = destinationEnabled, onClick = onChooseStock))
        }
    }
    // The formatted paymentBalance string wins over the raw available balance. For example, 125
    // becomes "$125.00".
    val balance = paymentBalance ?: availableBalance?.let { "$" + tradeMoney(it) }
    // The available line is shown only on a buy. A sale shows nothing even when a balance is
    // known.
    if (side == OrderSide.BUY && balance != null) {
        RefText("Available $balance", 13f, P.muted, modifier = Modifier.padding(horizontal = rd(22f)))
    }
}

/** The quote of a sale in review: what is sold, what comes in, and Edit while it may be changed. */
@Composable
internal fun PurchaseQuoteCard(purchase: PurchaseUiState?, onEdit: (() -> Unit)?) {
    // Nothing is composed without a purchase or without a quote.
    val quote = purchase?.quote ?: return
    // The asset symbol is found by id among the payment assets. An unmatched id gives an empty
    // symbol, so the receive line ends at the amount.
    val asset = purchase.paymentAssets.firstOrNull { it.id == quote.paymentAssetId }?.symbol.orEmpty()
    Column(Modifier.padding(horizontal = rd(20f)).fillMaxWidth().clip(RoundedCornerShape(rd(18f))).background(P.card).padding(rd(16f))) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            RefText("Quote", 15f, P.white, FontWeight.SemiBold, Modifier.weight(1f))
            if (onEdit != null) {
                Box(Modifier.clip(CircleShape).background(P.chip).clickable(role = Role.Button, onClick = onEdit)
                    .semantics { contentDescription = "Edit quote" }.padding(horizontal = rd(14f), vertical = rd(6f))) {
                    RefText("Edit", 14f, P.white)
                }
            }
        }
        Spacer(Modifier.height(rd(8f)))
        // The wording is always a sale's, and both amounts go through tradePlain, so 1.50 reads
        // "1.5".
        RefText("Sell ${tradePlain(quote.inputAmount)} ${quote.destination.symbol}", 14f, P.muted)
        RefText("Receive ${tradePlain(quote.receiveAmount)} $asset", 14f, P.white)
    }
}

/**
 * The amount keypad (digits, one decimal point, at most [maximumDecimals] decimals, delete) and
 * the action button; Retry beside it when offered.
 */
@Composable
internal fun OrderBottomControls(
    actionLabel: String,
    canContinue: Boolean,
    keypadVisible: Boolean,
    maximumDecimals: Int,
    input: String,
    onInputChange: (String) -> Unit,
    onContinue: () -> Unit,
    onRetry: (() -> Unit)?,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = rd(20f), vertical = rd(12f))) {
        // The keypad is optional, but the action row below is always composed.
        if (keypadVisible) {
            // Four rows of three keys. The point and delete keys go through keypadInput like the
            // digits.
            listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf(".", "0", "⌫")).forEach { row ->
                Row(Modifier.fillMaxWidth()) {
                    // Each key computes the next input from the current one and hands it back. The
                    // controls keep no copy of the input.
                    row.forEach { key ->
                        Box(
                            Modifier.weight(1f).height(rd(50f)).clickable(role = Role.Button) { onInputChange(keypadInput(input, key, maximumDecimals)) }
                                .semantics { contentDescription = if (key == "⌫") "Delete" else "Key $key" },
                            contentAlignment = Alignment.Center,
                        ) { RefText(key, 24f, P.white) }
                    }
                }
            }
            Spacer(Modifier.height(rd(8f)))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(rd(10f))) {
            // Retry takes one weight share and the action two, so with Retry the action gets two
            // thirds of the width left after the gap. Without Retry the action fills the row.
            if (onRetry != null) {
                Box(Modifier.weight(1f).height(rd(52f)).clip(CircleShape).background(P.chip).clickable(role = Role.Button, onClick = onRetry),
                    contentAlignment = Alignment.Center) { RefText("Retry", 17f, P.white, FontWeight.SemiBold) }
            }
            // A disabled action keeps its place but switches to chip and muted colours, and its
            // clickable is off.
            Box(
                Modifier.weight(2f).height(rd(52f)).clip(CircleShape).background(if (canContinue) P.lime else P.chip)
                    .clickable(enabled = canContinue, role = Role.Button, onClick = onContinue),
                contentAlignment = Alignment.Center,
            ) { RefText(actionLabel, 17f, if (canContinue) P.background else P.muted, FontWeight.SemiBold) }
        }
    }
}

/** The input after one key: "0" is replaced by a digit, one point at most, no decimal past [maximumDecimals]. */
internal fun keypadInput(input: String, key: String, maximumDecimals: Int): String = when {
    // Branches are checked in order: delete, point, the decimal cap, then the leading zero.
    // Deleting from "7" leaves "", which becomes "0", so the input never goes empty.
    key == "⌫" -> input.dropLast(1).ifEmpty { "0" }
    // A second point is ignored, as is any point when no decimals are allowed. "0" followed by "."
    // gives "0.".
    key == "." -> if ('.' in input || maximumDecimals == 0) input else "$input."
    '.' in input && input.substringAfter('.').length >= maximumDecimals -> input
    // Reached only below the decimal cap, so "12.34" with a maximum of 2 already came back
    // unchanged. A lone "0" is replaced, so "0" then "5" gives "5", not "05".
    input == "0" -> key
    else -> input + key
}

/** The menu of tokens the order can receive; choosing one reports its id. */
@Composable
internal fun DestinationPicker(visible: Boolean, purchase: PurchaseUiState?, onDismiss: () -> Unit, onSelect: (String) -> Unit) {
    // Nothing is composed while the picker is hidden or there is no purchase.
    if (!visible || purchase == null) return
    OrderSheet("Receive as", onDismiss) {
        // Each destination row is marked selected by comparing ids. Choosing one only calls
        // onSelect, because the picker never calls onDismiss itself.
        purchase.destinations.forEach { destination ->
            val selected = destination.id == purchase.selectedDestinationId
            Row(
                Modifier.fillMaxWidth().height(rd(52f)).selectable(selected, role = Role.RadioButton) { onSelect(destination.id) }
                    .semantics(mergeDescendants = true) {
                        contentDescription = "Receive ${destination.symbol}"
                        stateDescription = if (selected) "Selected" else "Choose token"
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RefText(destination.symbol, 17f, P.white, FontWeight.SemiBold, Modifier.weight(1f))
                if (selected) RefText("✓", 17f, P.lime)
            }
        }
    }
}

/** A sheet over the screen: a dimmed backdrop that dismisses, and the card at the bottom. */
@Composable
internal fun OrderSheet(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // The backdrop fills the screen in translucent black, and a tap anywhere on it calls
    // onDismiss.
    Box(Modifier.fillMaxSize().background(Color(0x99000000)).clickable(onClick = onDismiss)) {
        // The empty tap detector consumes taps on the card, so they do not reach the backdrop's
        // clickable and dismiss the sheet.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().clip(RoundedCornerShape(topStart = rd(24f), topEnd = rd(24f)))
                .background(P.card).pointerInput(Unit) { detectTapGestures { } }.padding(rd(20f)),
        ) {
            RefText(title, 17f, P.white, FontWeight.SemiBold)
            Spacer(Modifier.height(rd(12f)))
            content()
        }
    }
}

/** A payment asset: its symbol and network, and in full its held value too. */
@Composable
internal fun PaymentOption(asset: PurchasePaymentAsset, compact: Boolean) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // SOL gets the Solana logo. Every other asset gets a circle with the first character of
        // its symbol. Both are 24 in compact mode and 30 otherwise.
        if (asset.symbol == "SOL") SolanaLogo(if (compact) 24f else 30f) else Box(
            Modifier.size(rd(if (compact) 24f else 30f)).clip(CircleShape).background(P.chip),
            contentAlignment = Alignment.Center,
        ) { RefText(asset.symbol.take(1), 13f, P.white) }
        Column(Modifier.padding(start = rd(10f)).weight(1f)) {
            RefText(asset.symbol, if (compact) 16f else 17f, P.white, FontWeight.SemiBold)
            // The network and the held value appear only in the full, non-compact form.
            if (!compact) RefText(asset.network.displayName, 13f, P.muted)
        }
        if (!compact) RefText(paymentValueLabel(asset), 15f, P.white)
    }
}

/**
 * A radio-style row whose merged description repeats the symbol, network and value label. A screen
 * reader therefore hears what the full PaymentOption shows.
 */
@Composable
internal fun PaymentTokenRow(asset: PurchasePaymentAsset, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(rd(56f)).selectable(selected, role = Role.RadioButton, onClick = onClick)
            .semantics(mergeDescendants = true) {
                contentDescription = "Pay with ${asset.symbol} on ${asset.network.displayName}, ${paymentValueLabel(asset)}"
                stateDescription = if (selected) "Selected" else "Choose payment asset"
            },
        contentAlignment = Alignment.CenterStart,
    ) { PaymentOption(asset, compact = false) }
}
