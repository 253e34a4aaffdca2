package com.ixmerio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.ixmerio.app.auth.WalletChain
import com.ixmerio.app.screens.PreviewWalletState
import com.ixmerio.app.screens.TransferHistoryScreen
import com.ixmerio.app.screens.WalletPage
import com.ixmerio.app.screens.WalletScreen
import com.ixmerio.app.wallet.TransferJournalRecord
import com.ixmerio.app.wallet.filterHomeWalletTransactions
import java.math.BigDecimal
import kotlinx.coroutines.flow.MutableStateFlow

private val noTransfers = MutableStateFlow<List<TransferJournalRecord>>(emptyList())

/**
 * The Home tab: the wallet of the session the model holds (set by the sign-in, setWalletSession),
 * its balance, activity and transfers. The preview, prediction and community rows join here through
 * ElevenAppHomeTabContent once their sessions are in the build; until then they are empty.
 */
@Composable
internal fun WalletHomeRoute(
    model: ElevenViewModel,
    application: IxmeRioApplication,
    avatarVariant: Int,
    walletPage: MutableState<WalletPage>,
    transferHistoryVisible: MutableState<Boolean>,
    onClearLocalUiFlow: () -> Unit,
) {
    val userId by model.sessionUserId.collectAsStateWithLifecycle()
    val wallets by model.sessionWallets.collectAsStateWithLifecycle()
    val portfolio by model.walletPortfolio.collectAsStateWithLifecycle()
    val stocks by model.repository.catalog.collectAsStateWithLifecycle()
    val journal by (application.transfers?.history ?: noTransfers).collectAsStateWithLifecycle()
    val mainSolanaAddress = wallets.firstOrNull { it.chain == WalletChain.SOLANA }?.address
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner, model) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            model.refreshWalletPortfolioWhileVisibleBridge()
        }
    }
    val transferHistory = filterHomeWalletTransactions(journal, userId, wallets)
    val activity = rememberWalletActivity(application, model.isLive, userId, wallets, mainSolanaAddress, transferHistory)
    val state = HomeTabState(
        balance = portfolio.balanceUsd,
        walletAddress = mainSolanaAddress,
        walletConnected = userId != null && mainSolanaAddress != null,
        displayName = null,
        avatarVariant = avatarVariant,
        transactions = transferHistory,
        walletTransactions = activity.walletActivity?.transactions.orEmpty(),
        purchaseTransactions = activity.purchaseActivity?.transactions.orEmpty(),
        previewSpcxxPosition = null,
        previewWalletState = PreviewWalletState(),
        predictionFundedUsd = BigDecimal.ZERO,
        predictionTransfers = emptyList(),
        communityActivity = emptyList(),
        walletActivityStatus = activity.walletActivity?.status,
        stockSymbols = stocks.associate { it.id.value to it.symbol },
        unitPricesUsd = portfolio.tokenHoldings.mapNotNull { holding -> holding.unitPriceUsd?.let { holding.assetId to it } }.toMap(),
        historyStorageHealthy = true,
        balancePlaceholder = portfolio.balancePlaceholder,
    )
    HomeTabContent(
        state,
        {},
        remember(model) { { model.selectTab(RootTab.Predictions) } },
        activity.requestRefresh,
        remember(model) { { model.selectTab(RootTab.Markets) } },
        remember(walletPage) { { walletPage.value = WalletPage.RECEIVE } },
        remember(walletPage) { { walletPage.value = WalletPage.SEND } },
        remember(model) { { model.showAccountCenter() } },
        remember(transferHistoryVisible) { { transferHistoryVisible.value = true } },
        onClearLocalUiFlow,
    )
}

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

@Composable
internal fun TransferHistoryRoute(
    model: ElevenViewModel,
    application: IxmeRioApplication,
    transferHistoryVisible: MutableState<Boolean>,
) {
    val userId by model.sessionUserId.collectAsStateWithLifecycle()
    val wallets by model.sessionWallets.collectAsStateWithLifecycle()
    val journal by (application.transfers?.history ?: noTransfers).collectAsStateWithLifecycle()
    TransferHistoryScreen(
        transfers = filterHomeWalletTransactions(journal, userId, wallets),
        historyStorageHealthy = true,
        onBack = { transferHistoryVisible.value = false },
    )
}
