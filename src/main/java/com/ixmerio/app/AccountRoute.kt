package com.ixmerio.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.ixmerio.app.auth.WalletChain
import com.ixmerio.app.data.LiveWalletTokenHolding
import com.ixmerio.app.screens.PreviewSpcxxHoldingStore
import com.ixmerio.app.screens.PreviewStockHolding
import com.ixmerio.app.screens.PreviewWalletState
import com.ixmerio.app.screens.PreviewWalletStore
import com.ixmerio.app.screens.PrimaryStockRow
import com.ixmerio.app.screens.SharedMainHeader
import com.ixmerio.app.screens.devnetSolSolscanUrl
import com.ixmerio.app.screens.isRobinhoodTeslaPreviewStock
import com.ixmerio.app.screens.openPortfolioSolscan
import com.ixmerio.app.screens.openPurchaseSolscan
import com.ixmerio.app.screens.openRobinhoodTeslaTransaction
import com.ixmerio.app.screens.portfolioTokenSolscanUrl
import com.ixmerio.core.stock.Stock
import java.math.BigDecimal
import kotlinx.coroutines.flow.MutableStateFlow

private val noJournal = MutableStateFlow<List<com.ixmerio.app.wallet.TransferJournalRecord>>(emptyList())

/**
 * The Account tab of the session the model holds: its balance and tokens, the stocks among them,
 * its devnet SOL and the debug preview wallet with the stocks it bought, through AccountTabContent.
 * The community tokens and the clearing of local data join here through AccountTabContentLambda
 * once the community, token launch and prediction sessions are in the build.
 */
@Composable
internal fun AccountRoute(model: ElevenViewModel, application: IxmeRioApplication, avatarVariant: Int) {
    val context = LocalContext.current
    val userId by model.sessionUserId.collectAsStateWithLifecycle()
    val wallets by model.sessionWallets.collectAsStateWithLifecycle()
    val portfolio by model.walletPortfolio.collectAsStateWithLifecycle()
    val stocks by model.repository.catalog.collectAsStateWithLifecycle()
    val journal by (application.transfers?.history ?: noJournal).collectAsStateWithLifecycle()
    val mainSolanaAddress = wallets.firstOrNull { it.chain == WalletChain.SOLANA }?.address
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner, model) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            model.refreshWalletPortfolioWhileVisibleBridge()
        }
    }
    val activity = rememberWalletActivity(application, model.isLive, userId, wallets, mainSolanaAddress, journal)
    // Read when the tab opens, so it shows what the preview settled since.
    val previewWallet = remember(userId) { userId?.let { PreviewWalletStore.read(context, it) } ?: PreviewWalletState() }
    val spcxx = remember(userId) { userId?.let { PreviewSpcxxHoldingStore.read(context, it) } }
    val previewHoldings = previewStockHoldings(previewWallet, stocks)
    val legacySpcxxHolding = spcxx?.let { position ->
        stocks.firstOrNull { it.symbol == "SPCXX" }
            ?.let { PreviewStockHolding(it, position.tokens, it.quote.price?.multiply(position.tokens) ?: position.spentUsd, position.spentUsd) }
    }
    val heldAssets = portfolio.tokenHoldings.filter { it.quantity.signum() > 0 }.map { it.assetId }.toSet()
    Column(Modifier.fillMaxSize()) {
        SharedMainHeader(avatarVariant = avatarVariant, onAccount = remember(model) { RootTabsAccountCenterAction(model) })
        AccountTabContent(
            model = model,
            state = AccountTabState(
                liveBalance = portfolio.balanceUsd,
                tokenHoldings = portfolio.tokenHoldings,
                holdings = stocks.filter { stock -> stock.deployments.any { it.address in heldAssets } }.map { PrimaryStockRow(it) },
                previewHoldings = previewHoldings,
                previewCommunityTokens = emptyList(),
                previewSpcxxHolding = legacySpcxxHolding,
                previewWalletState = previewWallet,
                previewWalletBalanceUsd = previewWallet.availableUsd,
                previewHoldingUsd = (previewHoldings + listOfNotNull(legacySpcxxHolding)).fold(BigDecimal.ZERO) { sum, it -> sum + it.valueUsd },
                previewSpendableUsdc = previewWallet.availableUsdc,
                devnetSol = activity.devnetActivity?.balanceSol,
                accountNotice = null,
                balancePlaceholder = portfolio.balancePlaceholder,
                portfolioPhase = portfolio.phase,
                walletConnected = userId != null && mainSolanaAddress != null,
            ),
            onPreviewOpenTransaction = remember(context) {
                { holding: PreviewStockHolding -> if (isRobinhoodTeslaPreviewStock(holding.stock)) openRobinhoodTeslaTransaction(context) }
            },
            onPreviewSpcxxOpenTransaction = remember(context) {
                { openPurchaseSolscan(context, "https://solscan.io/tx/5ru4KfnupVM23WDZy13HwHrkTBBwtgCzuifaLo7RFzwv2WYEUMmiqAc4J2GYeTNbJgTVu3YKUU1ArkgnFnJmLLDK") }
            },
            onPreviewSpcxxRemove = {},
            onPreviewRemoveAll = {},
            onPreviewCommunityToken = {},
            onToken = remember(mainSolanaAddress, context) {
                { holding: LiveWalletTokenHolding ->
                    portfolioTokenSolscanUrl(holding, mainSolanaAddress)?.let { openPortfolioSolscan(context, it) }
                }
            },
            onDevnetSol = remember(mainSolanaAddress, context) {
                { devnetSolSolscanUrl(mainSolanaAddress)?.let { openPortfolioSolscan(context, it) } }
            },
        )
    }
}

/**
 * The stocks the preview wallet bought, one holding a stock, valued at the stock's price now (at
 * the value received where it has none). Stocks not in the catalog are left out until it has them.
 */
internal fun previewStockHoldings(wallet: PreviewWalletState, stocks: List<Stock>): List<PreviewStockHolding> =
    wallet.purchases.groupBy { it.stockId }.mapNotNull { (stockId, purchases) ->
        val stock = stocks.firstOrNull { it.id.value == stockId } ?: return@mapNotNull null
        val tokens = purchases.fold(BigDecimal.ZERO) { sum, it -> sum + (it.receivedTokens ?: BigDecimal.ZERO) }
        val value = stock.quote.price?.multiply(tokens)
            ?: purchases.fold(BigDecimal.ZERO) { sum, it -> sum + (it.receivedValueUsd ?: it.spentUsd) }
        PreviewStockHolding(stock, tokens, value, purchases.fold(BigDecimal.ZERO) { sum, it -> sum + it.spentUsd })
    }
