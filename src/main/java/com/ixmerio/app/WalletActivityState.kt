package com.ixmerio.app

import com.ixmerio.app.data.CompletedPurchasesSnapshot
import com.ixmerio.app.data.SolanaDevnetSnapshot
import com.ixmerio.app.data.WalletActivityWallet
import com.ixmerio.app.data.WalletTransactionsSnapshot

/**
 * Equality also compares the requestRefresh lambda, so equal data with a new lambda instance is
 * unequal.
 */
data class WalletActivityState(
    val requestedWallets: List<WalletActivityWallet>,
    val walletActivity: WalletTransactionsSnapshot?,
    val devnetActivity: SolanaDevnetSnapshot?,
    val purchaseActivity: CompletedPurchasesSnapshot?,
    val requestRefresh: () -> Unit
)
