package com.ixmerio.app.data

/**
 * The activity answer for the wallets asked about; transactions is null when none could be read.
 */
data class WalletTransactionsSnapshot(
    val wallets: List<WalletActivityWallet>,
    val status: WalletActivityStatus,
    val transactions: List<WalletTransaction>?,
)
