/*
 * Provides the two wallet routes of the app screen. One shows the receive and send pages for the
 * session's Solana wallet and passes each transfer step to the application's transfer backend. The
 * other lists the transfer journal, filtered to the home wallet. Both read the session user and
 * wallets from the view model. Page and history visibility are state owned by the caller, which
 * these routes only write.
 */
package com.ixmerio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixmerio.app.auth.WalletChain
import com.ixmerio.app.screens.TransferHistoryScreen
import com.ixmerio.app.screens.WalletPage
import com.ixmerio.app.screens.WalletScreen
import com.ixmerio.app.wallet.TransferJournalRecord
import com.ixmerio.app.wallet.filterHomeWalletTransactions
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Empty history used when the application has no transfer backend, so the history screen still has
 * a flow to collect.
 */
internal val noTransfers = MutableStateFlow<List<TransferJournalRecord>>(emptyList())

/** Receive or send, from the session's Solana wallet, through the application's transfer backend. */
@Composable
internal fun WalletRoute(
    model: ElevenViewModel,
    application: IxmeRioApplication,
    page: WalletPage,
    walletPage: MutableState<WalletPage>,
    transferHistoryVisible: MutableState<Boolean>,
) {
    val userId by model.sessionUserId.collectAsStateWithLifecycle()
    val wallets by model.sessionWallets.collectAsStateWithLifecycle()
    // The first Solana wallet is used, or null when the session has none. A status check requires
    // a submission, and a null one throws IllegalArgumentException.
    WalletScreen(
        page = page,
        userId = userId,
        wallet = wallets.firstOrNull { it.chain == WalletChain.SOLANA },
        onBack = { walletPage.value = WalletPage.HOME },
        onHistory = {
            walletPage.value = WalletPage.HOME
            transferHistoryVisible.value = true
        },
        onPrepare = { draft -> prepareTransfer(application, draft) },
        onSubmit = { prepared -> submitTransfer(application, prepared) },
        onCheckStatus = { prepared, submission -> lookupTransferStatus(application, prepared, requireNotNull(submission)) },
    )
}

/**
 * Lists the session's transfers. Closing the list only clears the visibility flag the caller owns.
 */
@Composable
internal fun TransferHistoryRoute(
    model: ElevenViewModel,
    application: IxmeRioApplication,
    transferHistoryVisible: MutableState<Boolean>,
) {
    val userId by model.sessionUserId.collectAsStateWithLifecycle()
    val wallets by model.sessionWallets.collectAsStateWithLifecycle()
    // Falls back to the empty flow when the application's transfers are null.
    val journal by (application.transfers?.history ?: noTransfers).collectAsStateWithLifecycle()
    TransferHistoryScreen(
        transfers = filterHomeWalletTransactions(journal, userId, wallets),
        historyStorageHealthy = true,
        onBack = { transferHistoryVisible.value = false },
    )
}
