/*
 * Draws the order screen for buying or selling one stock, using the state and callbacks handed to
 * its constructor. The composable `invoke` stacks a toolbar, a scrollable body and the bottom
 * keypad controls in one column. The body holds the pay/receive cards, a route row and, when
 * present, a quote card, a status message and a Solscan link. It then lays the payment selector
 * and destination picker popups over that column. The popups are driven by two shared
 * `MutableState` flags that the cards, the route row and the popups all read and write. The
 * continue action sends control to the preview, ready, buy-now, execute or quote callback,
 * depending on which state is present.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.purchase.PurchaseDestination
import com.ixmerio.app.purchase.PurchasePaymentAsset
import com.ixmerio.app.purchase.PurchasePhase
import com.ixmerio.app.purchase.PurchaseQuote
import com.ixmerio.app.purchase.PurchaseUiState
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd
import com.ixmerio.core.stock.Stock
import com.ixmerio.core.stock.StockLogoReference
import com.ixmerio.core.stock.flow.OrderSide
import java.math.BigDecimal

/**
 * Holds one composition's snapshot of trade state; only `input` and the two popup-visibility flags
 * are written back from inside, and every other change goes out through the callbacks.
 */
internal class TradeScreenContent(
    private val destinationMenuVisible: MutableState<Boolean>,
    private val paymentSelectorVisible: MutableState<Boolean>,
    private val modalOpen: Boolean,
    private val paymentAssets: List<PurchasePaymentAsset>,
    private val livePurchase: PurchaseUiState?,
    private val selectedAsset: PurchasePaymentAsset?,
    private val preview: StockTradePreview?,
    private val input: MutableState<String>,
    private val onSelectPaymentAsset: (String) -> Unit,
    private val onSelectDestination: (String) -> Unit,
    private val side: OrderSide,
    private val stock: Stock,
    private val buyExecutionLocked: Boolean,
    private val onBack: () -> Unit,
    private val actionLabel: String,
    private val canContinue: Boolean,
    private val keypadVisible: Boolean,
    private val maximumDecimals: Int,
    private val onPreviewPurchase: (BigDecimal) -> Unit,
    private val amount: BigDecimal,
    private val onPurchaseReady: ((BigDecimal) -> Unit)?,
    private val orderInputAmount: BigDecimal?,
    private val onPurchaseNow: (String) -> Unit,
    private val isReview: Boolean,
    private val onExecutePurchase: () -> Unit,
    private val onRequestQuote: (String) -> Unit,
    private val onRefreshPurchase: () -> Unit,
    private val displayedQuote: PurchaseQuote?,
    private val stockLogoReference: StockLogoReference?,
    private val previewTerms: PreviewStockPurchase?,
    private val livePhase: PurchasePhase,
    private val selectedDestination: PurchaseDestination?,
    private val receiveEstimate: BigDecimal?,
    private val receiveIsIndicative: Boolean,
    private val isRobinhoodTeslaPreview: Boolean,
    private val paymentSelectorEnabled: Boolean,
    private val destinationEnabled: Boolean,
    private val effectiveBalance: BigDecimal?,
    private val destinations: List<PurchaseDestination>,
    private val onChooseStock: () -> Unit,
    private val unavailableReason: String?,
    private val solscanUrl: String?,
    private val onEditQuote: () -> Unit,
    private val uriHandler: UriHandler,
) {
// Runs as an extension on `BoxWithConstraintsScope`, so the popups declared after the main column
// are placed in the same box and sit over it.
@Composable
fun BoxWithConstraintsScope.invoke() {
                            // Both flags are read here, before any child lambda can change them,
                            // so the popups at the end get the values this composition started
                            // with; the reads also subscribe `invoke` to later changes of the
                            // flags.
                            val paymentSelectorOpen = paymentSelectorVisible.value
                            val destinationMenuOpen = destinationMenuVisible.value
                            // While a modal is open, `clearAndSetSemantics {}` removes the whole
                            // column from the accessibility tree, so screen readers reach only the
                            // modal.
                            Column(
                                Modifier.fillMaxSize().then(if (modalOpen) Modifier.clearAndSetSemantics {} else Modifier),
                                Arrangement.Top, Alignment.Start,
                            ) {
                                // The back tap is ignored while buy execution is locked, which
                                // keeps the user on the screen during that step.
                                OrderToolbar(side, stock.symbol, { if (!buyExecutionLocked) onBack() })
                                // `weight(1f)` lets the scroll body take the space left between
                                // the toolbar and the bottom controls.
                                Column(
                                    Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                                    Arrangement.Top, Alignment.Start,
                                ) {
                                    Spacer(Modifier.height(rd(20f)))
                                    // On SELL the pay field shows the displayed quote's input
                                    // amount formatted by `tradePlain`, falling back to the raw
                                    // input; on BUY it always shows the raw input. The receive USD
                                    // value is hidden in the Robinhood Tesla preview. The receive
                                    // symbol is the quote destination's symbol, or else the stock
                                    // symbol only when buying with a receive estimate; otherwise
                                    // it is null.
                                    OrderPayReceiveCards(
                                        side,
                                        if (side == OrderSide.SELL) displayedQuote?.inputAmount?.let(::tradePlain) ?: input.value else input.value,
                                        stock,
                                        stockLogoReference ?: stock.logo,
                                        selectedAsset,
                                        selectedDestination,
                                        receiveEstimate,
                                        previewTerms?.receiveValueUsd?.takeUnless { isRobinhoodTeslaPreview },
                                        receiveIsIndicative,
                                        isRobinhoodTeslaPreview,
                                        displayedQuote?.destination?.symbol ?: stock.symbol.takeIf { receiveEstimate != null && side == OrderSide.BUY },
                                        when {
                                            // The receive placeholder is picked by the first
                                            // matching case; for example an amount of 0 on SELL
                                            // gives "Enter quantity" whatever the phase, and a
                                            // nonzero amount while QUOTING with no preview gives
                                            // "Quote pending".
                                            amount.signum() == 0 && side == OrderSide.BUY -> "Enter amount"
                                            amount.signum() == 0 -> "Enter quantity"
                                            preview != null && previewTerms == null -> "Price unavailable"
                                            livePhase == PurchasePhase.QUOTING -> "Quote pending"
                                            else -> "Quote required"
                                        },
                                        paymentSelectorEnabled,
                                        destinationEnabled,
                                        { _: Rect ->
                                            destinationMenuVisible.value = false
                                            // The anchor `Rect` is ignored, and the destination
                                            // menu is closed before the payment selector opens.
                                            paymentSelectorVisible.value = true
                                        },
                                        { if (destinationEnabled) destinationMenuVisible.value = true },
                                        preview?.paymentBalanceLabel,
                                    )
                                    // `paymentBalance` is built only when a preview exists and the
                                    // selected asset has a USD value, and the `!!` operators
                                    // depend on that `takeIf` check. `nativeSolanaAvailable` gets
                                    // a chain label only in the Robinhood Tesla preview and is
                                    // null otherwise.
                                    OrderRouteRow(
                                        side = side,
                                        stock = stock,
                                        stockImageReference = stockLogoReference ?: stock.logo,
                                        paymentAsset = selectedAsset,
                                        paymentBalance = preview?.takeIf { selectedAsset?.usdValue != null }?.let {
                                            "$" + tradeMoney(selectedAsset!!.usdValue!!)
                                        },
                                        availableBalance = effectiveBalance,
                                        destination = selectedDestination,
                                        destinations = destinations,
                                        nativeSolanaAvailable = isRobinhoodTeslaPreview.takeIf { it }?.let { "Robinhood Chain" },
                                        paymentSelectorEnabled = paymentSelectorEnabled,
                                        destinationEnabled = destinationEnabled,
                                        onChooseToken = {
                                            destinationMenuVisible.value = false
                                            paymentSelectorVisible.value = true
                                        },
                                        onChooseStock = {
                                            paymentSelectorVisible.value = false
                                            if (destinationEnabled) {
                                                // The payment selector was closed first, so the
                                                // destination menu opens alone.
                                                destinationMenuVisible.value = true
                                            } else {
                                                // When destinations can't be chosen, tapping the
                                                // stock hands off to the outside stock chooser
                                                // instead of opening the menu.
                                                onChooseStock()
                                            }
                                        },
                                    )
                                    // The quote card shows only for SELL, although it is given the
                                    // whole `livePurchase` to render.
                                    val quoteToDisplay = displayedQuote.takeIf { side == OrderSide.SELL }
                                    // Non-blank live messages are shown in FAILED or UNAVAILABLE,
                                    // after an ambiguous submission, or on BUY in REVIEW. Failing
                                    // that, a BUY in REVIEW whose quote is missing or not
                                    // execution-enabled shows `executionReason` or a fixed text.
                                    // Otherwise a non-blank `unavailableReason` is used. Example:
                                    // BUY, REVIEW, blank message, `executionEnabled` false and no
                                    // reason gives "This route cannot be purchased yet."
                                    val message = livePurchase?.message?.takeIf {
                                        it.isNotBlank() &&
                                            (livePhase in setOf(PurchasePhase.FAILED, PurchasePhase.UNAVAILABLE) || livePurchase?.ambiguousSubmission == true || side == OrderSide.BUY && livePhase == PurchasePhase.REVIEW)
                                    } ?: if (side == OrderSide.BUY && livePhase == PurchasePhase.REVIEW && livePurchase?.quote?.executionEnabled != true) {
                                        livePurchase?.quote?.executionReason ?: "This route cannot be purchased yet."
                                    } else unavailableReason?.takeIf { it.isNotBlank() }
                                    // The transaction link is offered only on SELL, even when
                                    // `solscanUrl` is set for a buy.
                                    val transactionUrl = solscanUrl.takeIf { side == OrderSide.SELL }
                                    // The 8-unit spacer above this block is added only when at
                                    // least one of the three items will be drawn.
                                    if (quoteToDisplay != null || message != null || transactionUrl != null) {
                                        Spacer(Modifier.height(rd(8f)))
                                        // The edit action is passed only in review; outside review
                                        // the card gets null and has nothing to call.
                                        if (quoteToDisplay != null) PurchaseQuoteCard(livePurchase, if (isReview) onEditQuote else null)
                                        if (message != null) {
                                            Spacer(Modifier.height(rd(8f)))
                                            // Ambiguous submissions are shown in a red tone, and
                                            // all other messages in the muted color, capped at
                                            // three lines.
                                            RefText(
                                                message, 13f,
                                                if (livePurchase?.ambiguousSubmission == true) Color(0xFFFF7188) else P.muted,
                                                modifier = Modifier.padding(horizontal = rd(22f)), maxLines = 3,
                                            )
                                        }
                                        // `it` is the URL to open, and tapping the full-width pill
                                        // hands it to `uriHandler`.
                                        transactionUrl?.let {
                                            Spacer(Modifier.height(rd(14f)))
                                            Box(
                                                Modifier.padding(horizontal = rd(22f)).fillMaxWidth().height(rd(48f))
                                                    .clip(CircleShape).background(P.white)
                                                    .clickable(role = Role.Button) { uriHandler.openUri(it) },
                                                contentAlignment = Alignment.Center,
                                            ) { RefText("View transaction on Solscan", 14f, P.background, FontWeight.SemiBold) }
                                        }
                                    }
                                    // Uses the same condition as above so that the 12-unit bottom
                                    // gap exists only when the block does.
                                    if (quoteToDisplay != null || message != null || transactionUrl != null) {
                                        Spacer(Modifier.height(rd(12f)))
                                    }
                                }
                                // Keypad edits write straight into `input`. `onRetry` is non-null
                                // only when there is no `unavailableReason` and the phase is
                                // UNAVAILABLE, or FAILED with a zero amount.
                                OrderBottomControls(
                                    actionLabel = actionLabel,
                                    canContinue = canContinue,
                                    keypadVisible = keypadVisible,
                                    maximumDecimals = maximumDecimals,
                                    input = input.value,
                                    onInputChange = { input.value = it },
                                    onContinue = {
                                        when {
                                            // Continue is sent by the first matching case. A
                                            // preview always goes to `onPreviewPurchase`. Without
                                            // a live purchase it goes to `onPurchaseReady`, which
                                            // may be null and then does nothing. BUY buys now with
                                            // `orderInputAmount`, SELL in review executes, and any
                                            // other SELL requests a quote. The buy-now and quote
                                            // cases do nothing when `orderInputAmount` is null.
                                            preview != null -> onPreviewPurchase(amount)
                                            livePurchase == null -> onPurchaseReady?.invoke(amount)
                                            side == OrderSide.BUY -> orderInputAmount?.let { onPurchaseNow(tradePlain(it)) }
                                            isReview -> onExecutePurchase()
                                            else -> orderInputAmount?.let { onRequestQuote(tradePlain(it)) }
                                        }
                                    },
                                    onRetry = onRefreshPurchase.takeIf { unavailableReason == null && (livePhase == PurchasePhase.UNAVAILABLE || livePhase == PurchasePhase.FAILED && amount.signum() == 0) },
                                )
                            }
                            // The highlighted asset comes from `livePurchase`, not from
                            // `selectedAsset`, so with no live purchase nothing is marked.
                            PaymentSelectorPopup(
                                visible = paymentSelectorOpen,
                                assets = paymentAssets,
                                selectedId = livePurchase?.selectedPaymentAssetId,
                                onDismiss = { paymentSelectorVisible.value = false },
                                onSelect = { asset ->
                                    if (asset.id != selectedAsset?.id) {
                                        // Outside preview mode the amount is reset to "0" before
                                        // the new asset is reported, so an amount entered for the
                                        // old asset is not carried over.
                                        if (preview == null) input.value = "0"
                                        onSelectPaymentAsset(asset.id)
                                    }
                                    paymentSelectorVisible.value = false
                                },
                            )
                            // A chosen destination is reported first and then the menu is closed;
                            // dismissing the menu only clears its flag.
                            DestinationPicker(
                                visible = destinationMenuOpen,
                                purchase = livePurchase,
                                onDismiss = { destinationMenuVisible.value = false },
                                onSelect = { destinationId ->
                                    onSelectDestination(destinationId)
                                    destinationMenuVisible.value = false
                                },
                            )
}
}
