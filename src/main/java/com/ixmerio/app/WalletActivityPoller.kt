/*
 * Polls transactions for a fixed list of wallets every 15 seconds while the given scope stays
 * active. Each round passes the client, wallet list and shared state to refreshWalletTransactions.
 */
package com.ixmerio.app

import androidx.compose.runtime.MutableState
import com.ixmerio.app.data.WalletActivityWallet
import com.ixmerio.app.data.WalletTransactionsClient
import com.ixmerio.app.data.WalletTransactionsSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private class WalletActivityPoller(
    private val client: WalletTransactionsClient,
    private val requestedWallets: List<WalletActivityWallet>,
    private val walletActivity: MutableState<WalletTransactionsSnapshot?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            // The delay comes first, so the first refresh lands 15 seconds after start, never
            // immediately.
            delay(15_000L)
            refreshWalletTransactions(client, requestedWallets, walletActivity)
        }
    }
}

/**
 * Runs on the receiver scope and suspends until that scope stops being active.
 */
internal suspend fun CoroutineScope.observeWalletActivity(
    client: WalletTransactionsClient,
    requestedWallets: List<WalletActivityWallet>,
    walletActivity: MutableState<WalletTransactionsSnapshot?>,
) = WalletActivityPoller(client, requestedWallets, walletActivity).invoke(this)
