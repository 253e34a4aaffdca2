/*
 * Builds the home tab from the view model, the wallet, preview and prediction sessions and a large
 * set of shared Compose state holders, then passes the result to HomeTabContent. Each call to
 * invoke first derives a fresh HomeTabState snapshot. It then creates remembered callbacks that
 * switch the root tab through the view model, set a MutableState flag or page, or refresh wallet
 * data. The MutableState holders are supplied by the caller, and this class only reads or writes
 * their values, so any change made here recomposes every other reader of the same holder.
 */
package com.ixmerio.app

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.ixmerio.app.auth.ElevenAuthState
import com.ixmerio.app.auth.UserWallet
import com.ixmerio.app.data.CompletedPurchasesSnapshot
import com.ixmerio.app.data.FixturePortfolio
import com.ixmerio.app.data.WalletPortfolioViewState
import com.ixmerio.app.data.WalletTransaction
import com.ixmerio.app.data.WalletTransactionsSnapshot
import com.ixmerio.app.screens.CommunityChatMessage
import com.ixmerio.app.screens.CommunityScannedTokenPurchase
import com.ixmerio.app.screens.CommunityUiActivity
import com.ixmerio.app.screens.PreviewWalletStore
import com.ixmerio.app.screens.WalletPage
import com.ixmerio.app.screens.mainTransferItems
import com.ixmerio.app.screens.openPurchaseSolscan
import com.ixmerio.app.tokenlaunch.TokenLaunchUiController
import com.ixmerio.app.wallet.TransferJournalRecord
import com.ixmerio.app.wallet.filterHomeWalletTransactions
import com.ixmerio.core.stock.Stock

/**
 * Holds only the values passed to its constructor and computes nothing until invoke runs. Because
 * invoke uses remember, it must be called from a Composable context.
 */
internal class ElevenAppHomeTabContent(
    private val model: ElevenViewModel,
    private val walletPortfolio: WalletPortfolioViewState,
    private val portfolio: FixturePortfolio,
    private val mainSolanaAddress: String?,
    private val authenticatedUser: ElevenAuthState?,
    private val avatarVariant: Int,
    private val transferHistory: List<TransferJournalRecord>,
    private val authenticatedUserId: String?,
    private val verifiedWallets: List<UserWallet>,
    private val visibleWalletTransactions: List<WalletTransaction>,
    private val purchaseActivity: CompletedPurchasesSnapshot?,
    private val previewSession: PreviewSessionState,
    private val predictionSession: PredictionSessionState,
    private val walletActivity: WalletTransactionsSnapshot?,
    private val stocks: List<Stock>,
    private val transferHistoryStorageHealthy: Boolean,
    private val context: Context,
    private val predictionBalanceVisible: MutableState<Boolean>,
    private val previewUserId: String?,
    private val activity: WalletActivityState,
    private val walletPage: MutableState<WalletPage>,
    private val transferHistoryVisible: MutableState<Boolean>,
    private val localUiClearInProgress: MutableState<Boolean>,
    private val localCommunityChatMessages: MutableState<List<CommunityChatMessage>>,
    private val communityScannedPurchases: MutableState<List<CommunityScannedTokenPurchase>>,
    private val tokenLaunchUi: TokenLaunchUiController,
    private val localUiFlowRevision: MutableIntState,
    private val communityBuyInProgress: MutableState<Boolean>,
    private val communityBuyVisible: MutableState<Boolean>,
    private val communityBuyError: MutableState<String?>,
    private val communitySellInProgress: MutableState<Boolean>,
    private val communitySellVisible: MutableState<Boolean>,
    private val communitySellError: MutableState<String?>,
    private val communityBuyNoticeId: MutableState<String?>,
    private val communityUiActivity: MutableState<List<CommunityUiActivity>>,
    private val launchTokenVisible: MutableState<Boolean>,
    private val selectedCommunityTokenMint: MutableState<String?>,
    private val communityChatVisible: MutableState<Boolean>,
    private val spxtrPreviewMint: String,
) {

    // Rebuilds the state snapshot on every recomposition, but reuses each callback until one of
    // its remember keys changes.
    @Composable
    operator fun invoke() {
        // In live mode the balance and its placeholder come from the wallet portfolio. Otherwise
        // they come from the fixture portfolio, with an em dash as the placeholder.
        // walletConnected is true only when a user is present and reports walletsReady, and a null
        // purchase snapshot gives an empty purchase list.
        val state = HomeTabState(
            balance = if (model.isLive) walletPortfolio.balanceUsd else portfolio.balance,
            walletAddress = mainSolanaAddress,
            walletConnected = authenticatedUser != null && authenticatedUser.walletsReady,
            displayName = authenticatedUser?.displayName,
            avatarVariant = avatarVariant,
            transactions = filterHomeWalletTransactions(
                transactions = transferHistory,
                authenticatedUserId = authenticatedUserId,
                verifiedWallets = verifiedWallets,
            ),
            walletTransactions = visibleWalletTransactions,
            purchaseTransactions = purchaseActivity?.transactions.orEmpty(),
            previewSpcxxPosition = previewSession.spcxxPosition,
            previewWalletState = previewSession.wallet,
            predictionFundedUsd = predictionSession.ledger.availableQuoteUsd,
            predictionTransfers = predictionSession.ledger.mainTransferItems(),
            communityActivity = communityUiActivity.value,
            walletActivityStatus = walletActivity?.status,
            stockSymbols = buildMap {
                // Maps each stock's id value to its symbol. If two stocks share an id, the one
                // later in the list overwrites the earlier entry.
                stocks.forEach { stock ->
                    put(stock.id.value, stock.symbol)
                }
            },
            unitPricesUsd = buildMap {
                // A holding enters the map only when its unitPriceUsd is known, so an unpriced
                // holding has no entry at all rather than a zero price. If an assetId repeats, the
                // last priced holding wins.
                walletPortfolio.tokenHoldings.forEach { holding ->
                    val price = holding.unitPriceUsd
                    if (price != null) {
                        put(holding.assetId, price)
                    }
                }
            },
            historyStorageHealthy = transferHistoryStorageHealthy,
            balancePlaceholder = if (model.isLive) walletPortfolio.balancePlaceholder else "\u2014",
        )

        // Keyed on context only, so the same lambda survives recompositions. It opens the same
        // fixed Solscan transaction URL on every click.
        val onOpenPurchase = remember(context) {
            {
                openPurchaseSolscan(
                    context,
                    "https://solscan.io/tx/5ru4KfnupVM23WDZy13HwHrkTBBwtgCzuifaLo7RFzwv2WYEUMmiqAc4J2GYeTNbJgTVu3YKUU1ArkgnFnJmLLDK"
                )
            }
        }
        // Switches the root tab first and then marks the prediction balance visible, so one click
        // does both.
        val onOpenPredictions = remember(model, predictionBalanceVisible) {
            {
                model.selectTab(RootTab.Predictions)
                predictionBalanceVisible.value = true
            }
        }
        // In preview mode the stored preview wallet is reloaded and written back into the session
        // before the activity refresh is requested. With no preview user, only the activity
        // refresh happens.
        val onRefreshWallet = remember(previewUserId, previewSession, context, activity) {
            {
                if (previewUserId != null) {
                    // Replaces the whole preview wallet value with whatever
                    // PreviewWalletStore.refresh returns for this context and user.
                    previewSession.wallet = PreviewWalletStore.refresh(context, previewUserId)
                }
                activity.requestRefresh()
            }
        }
        // Like onOpenAccount below, this only asks the view model to change the root tab and keeps
        // no local state.
        val onExplore = remember(model) {
            { model.selectTab(RootTab.Markets) }
        }
        // This and onSend only change the shared walletPage value. Whatever observes walletPage
        // decides what each page shows.
        val onReceive = remember(walletPage) {
            { walletPage.value = WalletPage.RECEIVE }
        }
        val onSend = remember(walletPage) {
            { walletPage.value = WalletPage.SEND }
        }
        val onOpenAccount = remember(model) {
            { model.selectTab(RootTab.Account) }
        }
        // Only ever sets the flag to true. Hiding the history again is left to other holders of
        // transferHistoryVisible.
        val onViewAllActivity = remember(transferHistoryVisible) {
            { transferHistoryVisible.value = true }
        }
        // spxtrPreviewMint is captured but not used as a key
        val community = remember(
            authenticatedUserId,
            mainSolanaAddress,
            context,
            localUiClearInProgress,
            localCommunityChatMessages,
            communityScannedPurchases,
            tokenLaunchUi,
            localUiFlowRevision,
            communityBuyInProgress,
            communityBuyVisible,
            communityBuyError,
            communitySellInProgress,
            communitySellVisible,
            communitySellError,
            communityBuyNoticeId,
            previewSession,
            previewUserId,
            predictionSession,
            communityUiActivity,
            launchTokenVisible,
            selectedCommunityTokenMint,
            communityChatVisible,
        ) {
            {
                // Each invocation runs the clear of the local UI flow over the captured state
                // holders.
                clearAllLocalUiFlow(
                    authenticatedUserId = authenticatedUserId,
                    mainSolanaAddress = mainSolanaAddress,
                    context = context,
                    spxtrPreviewMint = spxtrPreviewMint,
                    tokenLaunchUi = tokenLaunchUi,
                    previewSession = previewSession,
                    previewUserId = previewUserId,
                    predictionSession = predictionSession,
                    localUiClearInProgress = localUiClearInProgress,
                    localCommunityChatMessages = localCommunityChatMessages,
                    communityScannedPurchases = communityScannedPurchases,
                    localUiFlowRevision = localUiFlowRevision,
                    communityBuyInProgress = communityBuyInProgress,
                    communityBuyVisible = communityBuyVisible,
                    communityBuyError = communityBuyError,
                    communitySellInProgress = communitySellInProgress,
                    communitySellVisible = communitySellVisible,
                    communitySellError = communitySellError,
                    communityBuyNoticeId = communityBuyNoticeId,
                    communityUiActivity = communityUiActivity,
                    launchTokenVisible = launchTokenVisible,
                    selectedCommunityTokenMint = selectedCommunityTokenMint,
                    communityChatVisible = communityChatVisible,
                )
            }
        }

        // The callbacks are passed by position, so their order must match HomeTabContent's
        // parameters. Swapping two lambdas of the same type would still compile but would wire the
        // wrong action to a control.
        HomeTabContent(
            state,
            onOpenPurchase,
            onOpenPredictions,
            onRefreshWallet,
            onExplore,
            onReceive,
            onSend,
            onOpenAccount,
            onViewAllActivity,
            community,
        )
    }
}
