package com.ixmerio.app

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
 * Compared field by field as a data class; BigDecimal equality includes scale, so balances of 1.0
 * and 1.00 make two otherwise equal states unequal. Lists and maps compare by contents, not
 * reference.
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
