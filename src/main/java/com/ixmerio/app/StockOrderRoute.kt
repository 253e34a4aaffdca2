/*
 * Renders the order screen for one stock and order side and connects it to the view model's live
 * purchase, or in debug builds to a local preview purchase. The catalog flow decides whether the
 * stock is listed. Until it is, only a loading screen with a back button shows and nothing else is
 * read. Once the stock is listed, the purchase state drives every phase flag, label and enabled
 * setting that TradeScreenContent receives, and the typed amount is kept per route. A preview buy
 * is handed to the preview session through its pending purchase and processing stock, and the
 * screen then reads that back as processing.
 */
package com.ixmerio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixmerio.app.purchase.PurchasePhase
import com.ixmerio.app.screens.PreviewStockPurchase
import com.ixmerio.app.screens.StockTradePreview
import com.ixmerio.app.screens.TradeScreenContent
import com.ixmerio.app.screens.purchaseHistorySolscanUrl
import com.ixmerio.app.screens.refreshPurchaseLoop
import com.ixmerio.app.screens.tradeMoney
import com.ixmerio.app.screens.tradePlain
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import com.ixmerio.core.stock.flow.OrderSide
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

/**
 * The order route: the trade screen of the stock and side, bound to the model's purchase while
 * it shows. A buy is quoted and executed at once; a sale is quoted, reviewed and then executed.
 * The purchase's options and any quote in review are refreshed every 15 s. Debug builds with a
 * funded preview wallet buy from it instead: the amount is in USD, paid with the wallet's SOL at
 * the stock's price now, and the app screen's preview session settles the purchase.
 */
@Composable
internal fun StockOrderRoute(
    model: ElevenViewModel,
    route: VisualRoute.Order,
    previewSession: PreviewSessionState,
    previewSpendableSol: BigDecimal,
    previewSpendableSolUsd: BigDecimal,
) {
    val stocks by model.repository.catalog.collectAsStateWithLifecycle()
    // Null until the catalog contains the route's stock id, which is what the loading branch below
    // waits on.
    val stock = stocks.firstOrNull { it.id == route.stockId }
    val listed = stock != null
    // Keyed on listed, so the effect runs again when the stock first appears in the catalog. Only
    // then is the bridge bound, with a non-null stock. While the stock is unlisted, only
    // BindPurchaseDisposableEffect runs.
    DisposableEffect(model, route, listed) {
        if (listed) model.bindPurchaseBridge(stock, route)
        BindPurchaseDisposableEffect(model, route)
    }
    // The action is built once per model and wrapped in rememberUpdatedState, so the running loop
    // always calls the current value without being restarted.
    val refresh = rememberUpdatedState<() -> Unit>(remember(model) { RefreshPurchaseOptions(model) })
    // Keyed on model and route, so opening another order cancels this loop and starts a new one.
    LaunchedEffect(model, route) { refreshPurchaseLoop(refresh) }
    // The return comes before the purchase state, saved input and preview id are read, so none of
    // them exist until the stock is listed.
    if (stock == null) {
        Column(Modifier.fillMaxSize().background(WalletStyle.background).padding(horizontal = rd(20f))) {
            Box(Modifier.padding(vertical = rd(8f)).size(rd(40f)).clip(CircleShape).clickable(role = Role.Button) { model.stockFlow.goBack() }
                .semantics { contentDescription = "Back" }, contentAlignment = Alignment.Center) { RefIcon("back", 22f) }
            RefText("Loading stock…", 16f, P.muted)
        }
        return
    }
    val purchase by model.purchaseState.collectAsStateWithLifecycle()
    // The typed amount as text. It survives recreation and starts again at "0" for each new route.
    val input = rememberSaveable(route) { mutableStateOf("0") }
    // Plain remember, not saveable, so both pop-ups come back closed after recreation.
    val paymentSelectorVisible = remember { mutableStateOf(false) }
    val destinationMenuVisible = remember { mutableStateOf(false) }
    // Text that does not parse, such as an empty field, counts as zero. That keeps
    // orderInputAmount null and previewTerms null.
    val amount = input.value.toBigDecimalOrNull() ?: BigDecimal.ZERO
    val selectedAsset = purchase.paymentAssets.firstOrNull { it.id == purchase.selectedPaymentAssetId }
    val selectedDestination = purchase.destinations.firstOrNull { it.id == purchase.selectedDestinationId }
    val quote = purchase.quote
    // Review needs both the REVIEW phase and a quote. In REVIEW with no quote, the screen counts
    // as open.
    val isReview = purchase.phase == PurchasePhase.REVIEW && quote != null
    val executing = purchase.phase == PurchasePhase.EXECUTING
    val settled = purchase.phase == PurchasePhase.COMPLETED
    // Open means the amount, payment asset and destination may still be edited.
    val open = !executing && !isReview && !settled
    val uriHandler = LocalUriHandler.current
    // The preview path applies only in debug builds, only to buys, and only when the preview
    // wallet is funded. Otherwise preview is null and every value below follows the live purchase.
    val preview = if (BuildConfig.DEBUG && route.side == OrderSide.BUY && previewSession.wallet.funded) {
        StockTradePreview(
            estimatedGasFeeUsd = BigDecimal.ZERO,
            paymentBalanceLabel = "${tradePlain(previewSpendableSol)} SOL · $${tradeMoney(previewSpendableSolUsd)}",
            processing = previewSession.processingStockId == stock.id.value,
        )
    } else null
    // One id per route, kept across recomposition and recreation, so every preview purchase sent
    // from this route carries the same id.
    val previewPurchaseId = rememberSaveable(route) { UUID.randomUUID().toString() }
    // The price is read only in preview mode, and terms exist only when both price and amount are
    // positive, which also keeps the division away from zero. The token count is the USD amount
    // divided by the price, cut to 6 decimals: 100 at a price of 3 gives 33.333333.
    val previewTerms = preview?.let { stock.quote.price }?.takeIf { it.signum() > 0 && amount.signum() > 0 }?.let { price ->
        PreviewStockPurchase(stock.id.value, amount, amount.divide(price, 6, RoundingMode.DOWN), amount, previewPurchaseId)
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(WalletStyle.background)) {
        with(
            TradeScreenContent(
                destinationMenuVisible = destinationMenuVisible,
                paymentSelectorVisible = paymentSelectorVisible,
                modalOpen = paymentSelectorVisible.value || destinationMenuVisible.value,
                paymentAssets = purchase.paymentAssets,
                livePurchase = purchase,
                selectedAsset = selectedAsset,
                preview = preview,
                input = input,
                onSelectPaymentAsset = remember(model) { SelectPurchasePaymentAsset(model) },
                onSelectDestination = remember(model) { SelectPurchaseDestination(model) },
                side = route.side,
                stock = stock,
                buyExecutionLocked = executing || preview?.processing == true,
                onBack = { model.stockFlow.goBack() },
                actionLabel = when {
                    // Checked first, so a running execution or preview purchase overrides every
                    // other label. Preview buys never quote, so they skip the QUOTING label.
                    executing || preview?.processing == true -> "Processing…"
                    preview != null -> "Buy now"
                    purchase.phase == PurchasePhase.QUOTING -> "Quoting…"
                    route.side == OrderSide.BUY -> "Buy now"
                    isReview -> "Sell now"
                    else -> "Get quote"
                },
                canContinue = if (preview != null) {
                    // In preview mode the USD amount may not exceed the wallet's spendable SOL
                    // valued in USD: 50 against 40 disables the button. In live mode the button is
                    // enabled while the screen is open, or in review when the quote allows
                    // execution.
                    previewTerms != null && !preview.processing && amount <= previewSpendableSolUsd
                } else open || isReview && quote?.executionEnabled == true,
                keypadVisible = if (preview != null) !preview.processing else open,
                maximumDecimals = if (preview != null || route.side == OrderSide.BUY && selectedAsset?.symbol == "USDC") 2 else 6,
                onPreviewPurchase = {
                    previewTerms?.let {
                        // Setting the processing stock makes preview.processing true for this
                        // stock. That locks the keypad and the button until the preview session
                        // changes it.
                        previewSession.pendingPurchase = it
                        previewSession.processingStockId = it.stockId
                    }
                },
                amount = amount,
                onPurchaseReady = null,
                orderInputAmount = amount.takeIf { it.signum() > 0 && selectedAsset != null && selectedDestination != null },
                onPurchaseNow = remember(model) { model.purchaseNowAction() },
                isReview = isReview,
                onExecutePurchase = remember(model) { ExecutePurchase(model) },
                onRequestQuote = remember(model) { model.requestPurchaseQuoteAction() },
                onRefreshPurchase = refresh.value,
                displayedQuote = quote,
                stockLogoReference = null,
                previewTerms = previewTerms,
                livePhase = purchase.phase,
                selectedDestination = selectedDestination,
                receiveEstimate = previewTerms?.receiveTokens ?: quote?.receiveAmount,
                receiveIsIndicative = !settled,
                isRobinhoodTeslaPreview = false,
                paymentSelectorEnabled = open && purchase.paymentAssets.isNotEmpty(),
                destinationEnabled = open && purchase.destinations.size > 1,
                effectiveBalance = selectedAsset?.usdValue,
                destinations = purchase.destinations,
                onChooseStock = {},
                unavailableReason = null,
                solscanUrl = purchaseHistorySolscanUrl(purchase.transactionSignature),
                onEditQuote = remember(model) { EditPurchaseQuote(model) },
                uriHandler = uriHandler,
            ),
        ) { invoke() }
    }
}
