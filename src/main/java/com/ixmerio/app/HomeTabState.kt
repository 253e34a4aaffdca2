/*
 * Bundles everything the home tab shows into one immutable value and hands it, together with the
 * tab's action callbacks, to HomeScreen. HomeTabState carries data only, while the callbacks stay
 * separate parameters of HomeTabContent, so a caller builds a new state when data changes and can
 * keep the same lambdas. HomeTabContent applies no filtering or conversion, so any change to what
 * the home screen shows belongs where the state is built or inside HomeScreen.
 */
package com.ixmerio.app

import androidx.compose.runtime.Composable
import com.ixmerio.app.screens.HomeScreen
import com.ixmerio.app.data.CompletedPurchaseTransaction
import com.ixmerio.app.data.WalletActivityStatus
import com.ixmerio.app.data.WalletTransaction
import com.ixmerio.app.screens.CommunityUiActivity
import com.ixmerio.app.screens.PredictionMainTransferItem
import com.ixmerio.app.screens.PreviewSpcxxPosition
import com.ixmerio.app.screens.PreviewWalletState
import com.ixmerio.app.wallet.TransferJournalRecord
import java.math.BigDecimal

/**
 * As a data class it gets value equality over all eighteen fields. Lists and maps compare by
 * content and BigDecimal by value and scale, so a balance of 1.0 and one of 1.00 make unequal
 * states. Only balance, walletAddress, displayName, previewSpcxxPosition and walletActivityStatus
 * may be null.
 */
internal data class HomeTabState(
    val balance: BigDecimal?,
    val walletAddress: String?,
    val walletConnected: Boolean,
    val displayName: String?,
    val avatarVariant: Int,
    val transactions: List<TransferJournalRecord>,
    val walletTransactions: List<WalletTransaction>,
    val purchaseTransactions: List<CompletedPurchaseTransaction>,
    val previewSpcxxPosition: PreviewSpcxxPosition?,
    val previewWalletState: PreviewWalletState,
    val predictionFundedUsd: BigDecimal,
    val predictionTransfers: List<PredictionMainTransferItem>,
    val communityActivity: List<CommunityUiActivity>,
    val walletActivityStatus: WalletActivityStatus?,
    val stockSymbols: Map<String, String>,
    val unitPricesUsd: Map<String, BigDecimal>,
    val historyStorageHealthy: Boolean,
    val balancePlaceholder: String,
)

/**
 * Forwards HomeTabState fields and callbacks to HomeScreen unchanged.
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
    /**
     * Each field is copied into a local of the same name and passed on exactly as read, so a null
     * balance or walletAddress reaches HomeScreen as null.
     */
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
    /**
     * Two names change on the way through: predictionFundedUsd becomes previewPredictionFundedUsd
     * and avatarVariant becomes profileAvatarVariant, so searching HomeScreen for the state
     * field's name will not find it.
     */
    HomeScreen(
        balance = balance,
        walletAddress = walletAddress,
        walletConnected = walletConnected,
        displayName = displayName,
        transactions = transactions,
        walletTransactions = walletTransactions,
        purchaseTransactions = purchaseTransactions,
        walletActivityStatus = walletActivityStatus,
        stockSymbols = stockSymbols,
        unitPricesUsd = unitPricesUsd,
        previewSpcxxPosition = previewSpcxxPosition,
        onPreviewSpcxxTransaction = onPreviewSpcxxTransaction,
        previewWalletState = previewWalletState,
        previewPredictionFundedUsd = predictionFundedUsd,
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
        profileAvatarVariant = avatarVariant,
    )
}
