package com.ixmerio.app

import com.ixmerio.app.data.LiveWalletTokenHolding
import com.ixmerio.app.data.WalletBalancePhase
import com.ixmerio.app.screens.CommunityScannedTokenPurchase
import com.ixmerio.app.screens.PreviewStockHolding
import com.ixmerio.app.screens.PreviewWalletState
import com.ixmerio.app.screens.PrimaryStockRow
import java.math.BigDecimal

/**
 * Grouped inputs for the account tab.
 */
internal data class AccountTabState(
    val liveBalance: BigDecimal?,
    val tokenHoldings: List<LiveWalletTokenHolding>,
    val holdings: List<PrimaryStockRow>,
    val previewHoldings: List<PreviewStockHolding>,
    val previewCommunityTokens: List<CommunityScannedTokenPurchase>,
    val previewSpcxxHolding: PreviewStockHolding?,
    val previewWalletState: PreviewWalletState,
    val previewWalletBalanceUsd: BigDecimal,
    val previewHoldingUsd: BigDecimal,
    val previewSpendableUsdc: BigDecimal,
    val devnetSol: BigDecimal?,
    val accountNotice: String?,
    val balancePlaceholder: String,
    val portfolioPhase: WalletBalancePhase,
    val walletConnected: Boolean,
)
