/*
 * Packages the account tab's content as a composable function object. Each time it is invoked, it
 * builds an AccountTabState from either the live wallet portfolio or the fixture portfolio,
 * depending on model.isLive, and hands it to AccountTabContent along with a set of callbacks.
 * Every callback is wrapped in remember, so Compose reuses the same lambda across recompositions
 * until one of its keys changes. Navigation callbacks open Solscan pages or switch to the
 * community tab. Both removal callbacks route into clearAllLocalUiFlowActionBridge with the
 * mutable UI state this class holds, so it can reset the community, token-launch, preview and
 * prediction flows.
 */
package com.ixmerio.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixmerio.app.auth.ElevenAuthState
import com.ixmerio.app.data.FixturePortfolio
import com.ixmerio.app.data.LiveWalletTokenHolding
import com.ixmerio.app.data.WalletBalancePhase
import com.ixmerio.app.data.WalletPortfolioViewState
import com.ixmerio.app.screens.CommunityChatMessage
import com.ixmerio.app.screens.CommunityScannedTokenPurchase
import com.ixmerio.app.screens.CommunityUiActivity
import com.ixmerio.app.screens.PreviewStockHolding
import com.ixmerio.app.screens.PrimaryStockRow
import com.ixmerio.app.screens.devnetSolSolscanUrl
import com.ixmerio.app.screens.isRobinhoodTeslaPreviewStock
import com.ixmerio.app.screens.openPortfolioSolscan
import com.ixmerio.app.screens.openPurchaseSolscan
import com.ixmerio.app.screens.openRobinhoodTeslaTransaction
import com.ixmerio.app.screens.portfolioTokenSolscanUrl
import com.ixmerio.app.tokenlaunch.TokenLaunchUiController
import java.math.BigDecimal

/**
 * The MutableState fields are held as references, so writes made through the callbacks land in the
 * same state objects the creator of this instance passed in. The plain values are fixed as they
 * were when the instance was built, so a new instance is needed to show changed values.
 */
internal class AccountTabContentLambda(
    private val model: ElevenViewModel,
    private val walletPortfolio: WalletPortfolioViewState,
    private val portfolio: FixturePortfolio,
    private val holdings: List<PrimaryStockRow>,
    private val previewHoldings: List<PreviewStockHolding>,
    private val legacySpcxxHolding: PreviewStockHolding?,
    private val previewSession: PreviewSessionState,
    private val previewWalletBalanceUsd: BigDecimal,
    private val previewHoldingUsd: BigDecimal,
    private val previewSpendableUsdc: BigDecimal?,
    private val visibleDevnetSol: BigDecimal?,
    private val accountNotice: String?,
    private val authenticatedUser: ElevenAuthState?,
    private val context: Context,
    private val authenticatedUserId: String?,
    private val mainSolanaAddress: String?,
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
    private val previewUserId: String,
    private val predictionSession: PredictionSessionState,
    private val communityUiActivity: MutableState<List<CommunityUiActivity>>,
    private val launchTokenVisible: MutableState<Boolean>,
    private val selectedCommunityTokenMint: MutableState<String?>,
    private val communityChatVisible: MutableState<Boolean>,
    private val spxtrPreviewMint: String
) : (@Composable () -> Unit) {
    // Runs inside composition, so each remember call below is tied to this call site's position in
    // the composition and survives recomposition.
    @Composable
    override fun invoke() {
        // In live mode, the balance, token holdings, placeholder and phase come from
        // walletPortfolio. Otherwise the fixture balance is shown with no token holdings, a dash
        // placeholder, phase READY, no devnet SOL or notice, and walletConnected forced to true.
        // In live mode, walletConnected is true only when walletsReady is exactly true, so a null
        // authenticatedUser gives false. previewSpendableUsdc is unwrapped with !!, so it must be
        // non-null whenever this runs, or a NullPointerException is thrown.
        AccountTabContent(
                model = model,
                state = AccountTabState(
                    liveBalance = if (model.isLive) walletPortfolio.balanceUsd else portfolio.balance,
                    tokenHoldings = if (model.isLive) walletPortfolio.tokenHoldings else emptyList(),
                    holdings = holdings,
                    previewHoldings = previewHoldings,
                    previewCommunityTokens = communityScannedPurchases.value,
                    previewSpcxxHolding = legacySpcxxHolding,
                    previewWalletState = previewSession.wallet,
                    previewWalletBalanceUsd = previewWalletBalanceUsd,
                    previewHoldingUsd = previewHoldingUsd,
                    previewSpendableUsdc = previewSpendableUsdc!!,
                    devnetSol = if (model.isLive) visibleDevnetSol else null,
                    accountNotice = if (model.isLive) accountNotice else null,
                    balancePlaceholder = if (model.isLive) walletPortfolio.balancePlaceholder else "—",
                    portfolioPhase = if (model.isLive) walletPortfolio.phase else WalletBalancePhase.READY,
                    walletConnected = if (model.isLive) authenticatedUser?.walletsReady == true else true
                ),
                onPreviewOpenTransaction = remember(context) {
                    { stock: PreviewStockHolding ->
                        if (isRobinhoodTeslaPreviewStock(stock.stock)) {
                            // Only stocks accepted by the preview-stock check above open a
                            // transaction; for any other preview stock this callback does nothing.
                            openRobinhoodTeslaTransaction(context)
                        }
                    }
                },
                onPreviewSpcxxOpenTransaction = remember(context) {
                    {
                        // Keyed only on context, so the same lambda that opens this fixed Solscan
                        // transaction page is kept until the context changes.
                        openPurchaseSolscan(context, "https://solscan.io/tx/5ru4KfnupVM23WDZy13HwHrkTBBwtgCzuifaLo7RFzwv2WYEUMmiqAc4J2GYeTNbJgTVu3YKUU1ArkgnFnJmLLDK")
                    }
                },
                onPreviewSpcxxRemove = remember(authenticatedUserId, mainSolanaAddress, context, localUiClearInProgress, localCommunityChatMessages, communityScannedPurchases, tokenLaunchUi, localUiFlowRevision, communityBuyInProgress, communityBuyVisible, communityBuyError, communitySellInProgress, communitySellVisible, communitySellError, communityBuyNoticeId, previewSession, previewUserId, predictionSession, communityUiActivity, launchTokenVisible, selectedCommunityTokenMint, communityChatVisible) { clearAllLocalUiFlowActionBridge(authenticatedUserId, mainSolanaAddress, context, spxtrPreviewMint, tokenLaunchUi, previewSession, previewUserId, predictionSession, localUiClearInProgress, localCommunityChatMessages, communityScannedPurchases, localUiFlowRevision, communityBuyInProgress, communityBuyVisible, communityBuyError, communitySellInProgress, communitySellVisible, communitySellError, communityBuyNoticeId, communityUiActivity, launchTokenVisible, selectedCommunityTokenMint, communityChatVisible) },
                onPreviewRemoveAll = remember(authenticatedUserId, mainSolanaAddress, context, localUiClearInProgress, localCommunityChatMessages, communityScannedPurchases, tokenLaunchUi, localUiFlowRevision, communityBuyInProgress, communityBuyVisible, communityBuyError, communitySellInProgress, communitySellVisible, communitySellError, communityBuyNoticeId, previewSession, previewUserId, predictionSession, communityUiActivity, launchTokenVisible, selectedCommunityTokenMint, communityChatVisible) { clearAllLocalUiFlowActionBridge(authenticatedUserId, mainSolanaAddress, context, spxtrPreviewMint, tokenLaunchUi, previewSession, previewUserId, predictionSession, localUiClearInProgress, localCommunityChatMessages, communityScannedPurchases, localUiFlowRevision, communityBuyInProgress, communityBuyVisible, communityBuyError, communitySellInProgress, communitySellVisible, communitySellError, communityBuyNoticeId, communityUiActivity, launchTokenVisible, selectedCommunityTokenMint, communityChatVisible) },
                onPreviewCommunityToken = remember(model, selectedCommunityTokenMint, communityChatVisible, communityBuyVisible, communitySellVisible, communityBuyError, communitySellError) {
                    { mint: String ->
                        model.selectTab(RootTab.Community)
                        // Switches to the community tab first. It then hands the tapped mint and
                        // the chat, buy and sell visibility and error states to
                        // openCommunityToken, which receives them as MutableState objects and can
                        // write to them directly.
                        openCommunityToken(selectedCommunityTokenMint, communityChatVisible, communityBuyVisible, communitySellVisible, communityBuyError, communitySellError, mint)
                    }
                },
                onToken = remember(mainSolanaAddress, context) {
                    { holding: LiveWalletTokenHolding ->
                        portfolioTokenSolscanUrl(holding, mainSolanaAddress)?.let { url ->
                            openPortfolioSolscan(context, url)
                        }
                    }
                },
                onDevnetSol = remember(mainSolanaAddress, context) {
                    {
                        // When devnetSolSolscanUrl returns null, nothing is opened. The token
                        // callback above uses the same null guard on the URL it builds from the
                        // tapped holding and the main Solana address.
                        devnetSolSolscanUrl(mainSolanaAddress)?.let { url ->
                            openPortfolioSolscan(context, url)
                        }
                    }
                }
        )
    }
}
