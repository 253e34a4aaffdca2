/*
 * Compose helpers that hold per-user preview purchase state and gather the view model's flows into
 * one value. rememberPreviewSession seeds a PreviewSessionState from the stored preview wallet and
 * SPCXX position. Setting processingStockId together with a matching pendingPurchase starts the
 * settle effect, which writes the purchase through PreviewWalletStore, publishes the updated
 * wallet and a buy notice, and backs out of the matching buy order screen. A second effect clears
 * that notice 4.5 seconds later. collectAppModelState reads every view model flow with
 * collectAsStateWithLifecycle.
 */
package com.ixmerio.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.ixmerio.app.auth.UserWallet
import com.ixmerio.app.data.CompletedPurchasesClient
import com.ixmerio.app.data.CompletedPurchasesSnapshot
import com.ixmerio.app.data.SolanaDevnetClient
import com.ixmerio.app.data.SolanaDevnetSnapshot
import com.ixmerio.app.data.WalletActivityWallet
import com.ixmerio.app.data.WalletTransactionsClient
import com.ixmerio.app.data.WalletTransactionsSnapshot
import com.ixmerio.app.data.activityWallets
import com.ixmerio.app.screens.PreviewSpcxxHoldingStore
import com.ixmerio.app.screens.PreviewWalletState
import com.ixmerio.app.screens.PreviewWalletStore
import com.ixmerio.app.tokenlaunch.ConfirmedTokenLaunchReceipt
import com.ixmerio.app.tokenlaunch.TokenLaunchCommunityProfileStore
import com.ixmerio.app.tokenlaunch.TokenLaunchUiController
import com.ixmerio.app.tokenlaunch.TokenLaunchUiPreviewStore
import com.ixmerio.app.wallet.TransferJournalRecord
import com.ixmerio.core.stock.flow.OrderSide
import com.ixmerio.core.stock.flow.StockDestination
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

@Composable
internal fun rememberPreviewSession(
    context: Context,
    userId: String?,
    model: ElevenViewModel,
): PreviewSessionState {
    // Keyed on userId, so signing in or out rebuilds the session; with a null userId the wallet is
    // a fresh PreviewWalletState and there is no position.
    val state = remember(userId) {
        PreviewSessionState(
            initialWallet = userId?.let { PreviewWalletStore.read(context, it) } ?: PreviewWalletState(),
            initialSpcxxPosition = userId?.let { PreviewSpcxxHoldingStore.read(context, it) },
        )
    }
    // Restarts, cancelling any pending delay, whenever the processing stock or the user changes.
    LaunchedEffect(state.processingStockId, userId) {
        val stockId = state.processingStockId ?: return@LaunchedEffect
        // Settles only a pending purchase for this same stock; otherwise processing stays set.
        val pending = state.pendingPurchase?.takeIf { it.stockId == stockId } ?: return@LaunchedEffect
        if (!BuildConfig.DEBUG || userId == null) return@LaunchedEffect
        // Debug builds settle preview purchases after a short delay.
        delay(2_000)
        val stock = model.repository.catalog.value.firstOrNull { it.id.value == stockId }
        // Rereads the stored wallet after the delay instead of trusting state.wallet, so the
        // balance check uses persisted funds.
        val currentWallet = PreviewWalletStore.read(context, userId)
        // Example: a funded wallet with availableSolUsd 50 and inputUsd 60 fails, so nothing is
        // recorded and no notice appears.
        val canApply =
            currentWallet.funded &&
                currentWallet.availableSolUsd >= pending.inputUsd &&
                pending.purchaseId.isNotBlank()
        val updatedWallet = stock
            ?.takeIf { canApply }
            ?.let {
                PreviewWalletStore.recordPurchase(
                    context = context,
                    userId = userId,
                    stockId = stockId,
                    symbol = it.symbol,
                    inputUsd = pending.inputUsd,
                    receiptTokens = pending.receiveTokens,
                    receiptValueUsd = pending.receiveValueUsd,
                    purchaseId = pending.purchaseId,
                )
            }

        // Both fields are cleared whether or not the purchase was recorded, so a rejected or
        // unknown stock still ends processing.
        state.processingStockId = null
        state.pendingPurchase = null
        if (updatedWallet == null || stock == null) return@LaunchedEffect

        state.wallet = updatedWallet
        // Setting the notice starts the clearing effect below; goBack runs only when the current
        // screen is a BUY order for this stock.
        state.buyNotice = stock
        (model.stockFlow.destination.value as? StockDestination.Order)
            ?.takeIf { it.side == OrderSide.BUY && it.stockId.value == stockId }
            ?.let { model.stockFlow.goBack() }
    }

    LaunchedEffect(state.buyNotice) {
        val notice = state.buyNotice ?: return@LaunchedEffect
        delay(4_500)
        // Clears only the notice this run waited on, leaving any newer one alone.
        if (state.buyNotice == notice) {
            state.buyNotice = null
        }
    }
    return state
}

/**
 * Reading each value during composition makes the caller recompose whenever any of these flows
 * emits.
 */
@Composable
internal fun collectAppModelState(model: ElevenViewModel): CollectedAppModelState =
    CollectedAppModelState(
        accountCenter = model.accountCenter.collectAsStateWithLifecycle().value,
        stocks = model.repository.catalog.collectAsStateWithLifecycle().value,
        destination = model.stockFlow.destination.collectAsStateWithLifecycle().value,
        rootTab = model.tab.collectAsStateWithLifecycle().value,
        watched = model.watched.collectAsStateWithLifecycle().value,
        connection = model.connection.collectAsStateWithLifecycle().value,
        walletPortfolio = model.walletPortfolio.collectAsStateWithLifecycle().value,
        purchaseState = model.purchaseState.collectAsStateWithLifecycle().value,
    )
