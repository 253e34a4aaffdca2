package com.ixmerio.app

import androidx.compose.runtime.Composable
import com.ixmerio.app.screens.HomeScreen

/**
 * Forwards HomeTabState fields and callbacks to HomeScreen unchanged; purchaseTransactions is
 * passed as completedPurchaseTransactions.
 */
@Composable
internal fun HomeTabContent(
    state: HomeTabState,
    onPreviewSpcxxTransaction: () -> Unit,
    onPredictionBalance: () -> Unit,
    onRefreshTransactions: () -> Unit,
    onStocks: () -> Unit,
    onReceive: () -> Unit,
    onSend: () -> Unit,
    onManage: () -> Unit,
    onHistory: () -> Unit,
    onClearLocalUiFlow: () -> Unit,
) {
    val balance = state.balance
    val walletAddress = state.walletAddress
    val walletConnected = state.walletConnected
    val displayName = state.displayName
    val avatarVariant = state.avatarVariant
    val transactions = state.transactions
    val walletTransactions = state.walletTransactions
    val purchaseTransactions = state.purchaseTransactions
    val stockSymbols = state.stockSymbols
    val unitPricesUsd = state.unitPricesUsd
    val previewSpcxxPosition = state.previewSpcxxPosition
    val previewWalletState = state.previewWalletState
    val predictionFundedUsd = state.predictionFundedUsd
    val predictionTransfers = state.predictionTransfers
    val communityActivity = state.communityActivity
    val walletActivityStatus = state.walletActivityStatus
    val historyStorageHealthy = state.historyStorageHealthy
    val balancePlaceholder = state.balancePlaceholder
    // isPreview is always false here, since this path renders real tab state.
    HomeScreen(
        balance = balance,
        walletAddress = walletAddress,
        walletConnected = walletConnected,
        displayName = displayName,
        transactions = transactions,
        walletTransactions = walletTransactions,
        completedPurchaseTransactions = purchaseTransactions,
        walletActivityStatus = walletActivityStatus,
        stockSymbols = stockSymbols,
        unitPricesUsd = unitPricesUsd,
        previewSpcxxPosition = previewSpcxxPosition,
        onPreviewSpcxxTransaction = onPreviewSpcxxTransaction,
        previewWalletState = previewWalletState,
        predictionFundedUsd = predictionFundedUsd,
        onRefreshTransactions = onRefreshTransactions,
        onClearLocalUiFlow = onClearLocalUiFlow,
        predictionTransfers = predictionTransfers,
        communityActivity = communityActivity,
        onPredictionBalance = onPredictionBalance,
        historyStorageHealthy = historyStorageHealthy,
        onStocks = onStocks,
        onReceive = onReceive,
        onSend = onSend,
        onManage = onManage,
        onHistory = onHistory,
        balancePlaceholder = balancePlaceholder,
        avatarVariant = avatarVariant,
        isPreview = false,
    )
}
