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
import com.ixmerio.app.screens.TradeScreenContent
import com.ixmerio.app.screens.purchaseHistorySolscanUrl
import com.ixmerio.app.screens.refreshPurchaseLoop
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import com.ixmerio.core.stock.flow.OrderSide
import java.math.BigDecimal

/**
 * The order route: the trade screen of the stock and side, bound to the model's purchase while
 * it shows. A buy is quoted and executed at once; a sale is quoted, reviewed and then executed.
 * The purchase's options and any quote in review are refreshed every 15 s.
 */
@Composable
internal fun StockOrderRoute(model: ElevenViewModel, route: VisualRoute.Order) {
    val stocks by model.repository.catalog.collectAsStateWithLifecycle()
    val stock = stocks.firstOrNull { it.id == route.stockId }
    val listed = stock != null
    DisposableEffect(model, route, listed) {
        if (listed) model.bindPurchaseBridge(stock, route)
        BindPurchaseDisposableEffect(model, route)
    }
    val refresh = rememberUpdatedState<() -> Unit>(remember(model) { RefreshPurchaseOptions(model) })
    LaunchedEffect(model, route) { refreshPurchaseLoop(refresh) }
    if (stock == null) {
        Column(Modifier.fillMaxSize().background(WalletStyle.background).padding(horizontal = rd(20f))) {
            Box(Modifier.padding(vertical = rd(8f)).size(rd(40f)).clip(CircleShape).clickable(role = Role.Button) { model.stockFlow.goBack() }
                .semantics { contentDescription = "Back" }, contentAlignment = Alignment.Center) { RefIcon("back", 22f) }
            RefText("Loading stock…", 16f, P.muted)
        }
        return
    }
    val purchase by model.purchaseState.collectAsStateWithLifecycle()
    val input = rememberSaveable(route) { mutableStateOf("0") }
    val paymentSelectorVisible = remember { mutableStateOf(false) }
    val destinationMenuVisible = remember { mutableStateOf(false) }
    val amount = input.value.toBigDecimalOrNull() ?: BigDecimal.ZERO
    val selectedAsset = purchase.paymentAssets.firstOrNull { it.id == purchase.selectedPaymentAssetId }
    val selectedDestination = purchase.destinations.firstOrNull { it.id == purchase.selectedDestinationId }
    val quote = purchase.quote
    val isReview = purchase.phase == PurchasePhase.REVIEW && quote != null
    val executing = purchase.phase == PurchasePhase.EXECUTING
    val settled = purchase.phase == PurchasePhase.COMPLETED
    val open = !executing && !isReview && !settled
    val uriHandler = LocalUriHandler.current
    BoxWithConstraints(Modifier.fillMaxSize().background(WalletStyle.background)) {
        with(
            TradeScreenContent(
                destinationMenuVisible = destinationMenuVisible,
                paymentSelectorVisible = paymentSelectorVisible,
                modalOpen = paymentSelectorVisible.value || destinationMenuVisible.value,
                paymentAssets = purchase.paymentAssets,
                livePurchase = purchase,
                selectedAsset = selectedAsset,
                preview = null,
                input = input,
                onSelectPaymentAsset = remember(model) { SelectPurchasePaymentAsset(model) },
                onSelectDestination = remember(model) { SelectPurchaseDestination(model) },
                side = route.side,
                stock = stock,
                buyExecutionLocked = executing,
                onBack = { model.stockFlow.goBack() },
                actionLabel = when {
                    executing -> "Processing…"
                    purchase.phase == PurchasePhase.QUOTING -> "Quoting…"
                    route.side == OrderSide.BUY -> "Buy now"
                    isReview -> "Sell now"
                    else -> "Get quote"
                },
                canContinue = open || isReview && quote?.executionEnabled == true,
                keypadVisible = open,
                maximumDecimals = if (route.side == OrderSide.BUY && selectedAsset?.symbol == "USDC") 2 else 6,
                onPreviewPurchase = {},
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
                previewTerms = null,
                livePhase = purchase.phase,
                selectedDestination = selectedDestination,
                receiveEstimate = quote?.receiveAmount,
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
