/*
 * Renders the screen for the current route with an animated transition and draws transient
 * overlays above it. ElevenAppRouteContent receives the route and every value, state holder and
 * callback the screens need when it is constructed. Invoking it passes all of them, together with
 * the route being shown, to RouteScreenContent inside AnimatedContent. It then draws the market
 * controls dialog and up to three success banners. The MutableState fields are shared with whoever
 * built the instance, so the screens and the dialog write back into the same holders the caller
 * reads. The overlays are emitted after the animated content, so when this runs inside the box
 * that boxScope belongs to, they draw on top of the screen.
 */
package com.ixmerio.app

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.ixmerio.app.auth.ElevenAuthState
import com.ixmerio.app.auth.UserWallet
import com.ixmerio.app.communitybuy.CommunityPurchasedToken
import com.ixmerio.app.data.CommunityChatRepository
import com.ixmerio.app.data.CommunityChatState
import com.ixmerio.app.data.CommunityTokenMintValidation
import com.ixmerio.app.data.CompletedPurchasesSnapshot
import com.ixmerio.app.data.FixturePortfolio
import com.ixmerio.app.data.FixtureStockData
import com.ixmerio.app.data.MeteoraMarketToken
import com.ixmerio.app.data.MeteoraMarketWarmup
import com.ixmerio.app.data.PantaPredictionClient
import com.ixmerio.app.data.WalletPortfolioViewState
import com.ixmerio.app.data.WalletTransaction
import com.ixmerio.app.data.WalletTransactionsSnapshot
import com.ixmerio.app.purchase.PurchaseUiState
import com.ixmerio.app.screens.CommunityChatMessage
import com.ixmerio.app.screens.CommunityScannedTokenPurchase
import com.ixmerio.app.screens.CommunityUiActivity
import com.ixmerio.app.screens.MarketControlsDialog
import com.ixmerio.app.screens.MarketQuery
import com.ixmerio.app.screens.PreviewStockHolding
import com.ixmerio.app.screens.PrimaryStockRow
import com.ixmerio.app.screens.StockBuySuccessNotice
import com.ixmerio.app.screens.CommunityBuySuccessNotice
import com.ixmerio.app.screens.WalletPage
import com.ixmerio.app.tokenlaunch.TokenLaunchUiController
import com.ixmerio.app.ui.ReferenceMotion
import com.ixmerio.app.ui.rd
import com.ixmerio.app.wallet.PreparedTransfer
import com.ixmerio.app.wallet.TransferDraft
import com.ixmerio.app.wallet.TransferJournalRecord
import com.ixmerio.app.wallet.TransferStatusObservation
import com.ixmerio.app.wallet.WalletSubmission
import com.ixmerio.core.stock.Stock
import com.ixmerio.core.stock.StockId

import java.math.BigDecimal

import kotlinx.coroutines.CoroutineScope

/**
 * Implements a composable function type so an instance can be handed over wherever a composable
 * content lambda is expected. Plain val fields are read as they were at construction, so a changed
 * non-state value only shows up once a new instance is built and invoked. MutableState and
 * MutableIntState fields are live holders, and reads of their value inside invoke trigger
 * recomposition when they change. Most fields are only forwarded to RouteScreenContent. route and
 * the notice and overlay holders are read here, and boxScope is kept only so the banners can call
 * align.
 */
internal class ElevenAppRouteContent(
    private val route: VisualRoute,
    private val previewSession: PreviewSessionState,
    private val boxScope: BoxWithConstraintsScope,
    private val routeBackground: Color,
    private val previewSpendableSol: BigDecimal,
    private val previewSpendableUsdc: BigDecimal,
    private val previewSolPriceUsd: BigDecimal,
    private val communityBuyVisible: MutableState<Boolean>,
    private val communityBuyError: MutableState<String?>,
    private val authenticatedUserId: String?,
    private val communityBuyInProgress: MutableState<Boolean>,
    private val communityMintValidation: MutableState<CommunityTokenMintValidation?>,
    private val localUiFlowRevision: MutableIntState,
    private val launchScope: CoroutineScope,
    private val meteoraTokens: List<MeteoraMarketToken>,
    private val context: Context,
    private val communityUiActivity: MutableState<List<CommunityUiActivity>>,
    private val communityScannedPurchases: MutableState<List<CommunityScannedTokenPurchase>>,
    private val communityBuyNoticeId: MutableState<String?>,
    private val communitySellVisible: MutableState<Boolean>,
    private val communitySellError: MutableState<String?>,
    private val communitySellInProgress: MutableState<Boolean>,
    private val spxtrPreviewMint: String,
    private val tokenLaunchUi: TokenLaunchUiController,
    private val hasChristmasChatAccess: Boolean,
    private val selectedCommunityTokenMint: MutableState<String?>,
    private val communityChatVisible: MutableState<Boolean>,
    private val avatarVariant: Int,
    private val chatState: CommunityChatState,
    private val mainSolanaAddress: String?,
    private val chatRepository: CommunityChatRepository,
    private val localUiClearInProgress: MutableState<Boolean>,
    private val localCommunityChatMessages: MutableState<List<CommunityChatMessage>>,
    private val launchTokenVisible: MutableState<Boolean>,
    private val mainSolanaWallet: UserWallet?,
    private val tokenLaunchSession: TokenLaunchSessionState,
    private val predictionSession: PredictionSessionState,
    private val predictionBalanceVisible: MutableState<Boolean>,
    private val previewUserId: String?,
    private val practiceUsdcAvailable: BigDecimal,
    private val model: ElevenViewModel,
    private val purchaseActivity: CompletedPurchasesSnapshot?,
    private val walletActivity: WalletTransactionsSnapshot?,
    private val stocks: List<Stock>,
    private val transferHistory: List<TransferJournalRecord>,
    private val visibleWalletTransactions: List<WalletTransaction>,
    private val transferHistoryStorageHealthy: Boolean,
    private val transferHistoryVisible: MutableState<Boolean>,
    private val authenticatedUser: ElevenAuthState?,
    private val walletPage: MutableState<WalletPage>,
    private val onPrepareTransfer: suspend (TransferDraft) -> PreparedTransfer?,
    private val onSubmitTransfer: suspend (PreparedTransfer) -> WalletSubmission,
    private val onCheckTransferStatus: suspend (PreparedTransfer, WalletSubmission?) -> TransferStatusObservation,
    private val meteoraRoute: MeteoraRouteState,
    private val marketOverlay: MutableState<String?>,
    private val holdings: List<PrimaryStockRow>,
    private val previewHoldings: List<PreviewStockHolding>,
    private val legacySpcxxHolding: PreviewStockHolding?,
    private val watched: Set<StockId>,
    private val fixtures: FixtureStockData,
    private val connection: MarketConnectionState,
    private val meteoraWarmup: MeteoraMarketWarmup,
    private val portfolio: FixturePortfolio,
    private val walletNotice: String?,
    private val previewSpendableSolUsd: BigDecimal,
    private val purchaseState: PurchaseUiState,
    private val walletPortfolio: WalletPortfolioViewState?,
    private val verifiedWallets: List<UserWallet>,
    private val activity: WalletActivityState,
    private val meteoraLoading: Boolean,
    private val meteoraError: String?,
    private val marketQuery: MutableState<MarketQuery>,
    private val watchlistOnly: MutableState<Boolean>,
    private val pantaPredictionApi: PantaPredictionClient,
    private val previouslyPurchasedCommunityTokens: List<CommunityPurchasedToken>,
    private val onCommunityTokenScanned: (String) -> Unit,
    private val previewWalletBalanceUsd: BigDecimal,
    private val previewHoldingUsd: BigDecimal,
    private val visibleDevnetSol: BigDecimal?,
    private val accountNotice: String?,
    private val buyNotice: MutableState<CompletedBuyNotice?>,
    private val application: IxmeRioApplication,
    private val spxtrCommunityVisible: MutableState<Boolean>,
    private val onLogout: () -> Unit,
) : @Composable () -> Unit {
    // The order of steps matters: the animated route content comes first and the dialog and
    // banners follow, so the overlays stack above the screen. Nothing in this method clears
    // buyNotice, previewSession.buyNotice or communityBuyNoticeId. A banner stays up until other
    // code resets its source.
    @Composable
    override fun invoke() {
        // The transition direction comes from navigationDepth. A target shallower than the current
        // route gives -1, and anything else, including equal depth, gives 1. For a container 400
        // px wide going deeper, the new screen slides in from +100 px while the old one leaves
        // toward -100 px, and both fade over 300 ms with ReferenceMotion.Easing. Going back
        // mirrors this, entering from -100 and leaving toward +100. contentKey maps every
        // VisualRoute.Root to "root", so moving between Root values swaps content without
        // animating. Every other route is keyed by itself, so the route's equality decides whether
        // a transition runs.
        AnimatedContent(
            targetState = route,
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
            transitionSpec = {
                val direction =
                    if (navigationDepth(targetState) < navigationDepth(initialState)) -1 else 1
                (
                    slideInHorizontally(
                        animationSpec = tween(
                            durationMillis = 300,
                            easing = ReferenceMotion.Easing,
                        ),
                    ) { width -> direction * width / 4 } +
                        fadeIn(tween(300, easing = ReferenceMotion.Easing))
                    ).togetherWith(
                    slideOutHorizontally(
                        animationSpec = tween(
                            durationMillis = 300,
                            easing = ReferenceMotion.Easing,
                        ),
                    ) { width -> -direction * width / 4 } +
                        fadeOut(tween(300, easing = ReferenceMotion.Easing))
                    )
            },
            contentKey = { current ->
                if (current is VisualRoute.Root) "root" else current
            },
            label = "reference-screen-route",
        ) { targetRoute ->
        RouteScreenContent(
            targetRoute = targetRoute,
            routeBackground = routeBackground,
            previewSpendableSol = previewSpendableSol,
            previewSpendableUsdc = previewSpendableUsdc,
            previewSolPriceUsd = previewSolPriceUsd,
            communityBuyVisible = communityBuyVisible,
            communityBuyError = communityBuyError,
            authenticatedUserId = authenticatedUserId,
            communityBuyInProgress = communityBuyInProgress,
            communityMintValidation = communityMintValidation,
            localUiFlowRevision = localUiFlowRevision,
            launchScope = launchScope,
            meteoraTokens = meteoraTokens,
            context = context,
            previewSession = previewSession,
            communityUiActivity = communityUiActivity,
            communityScannedPurchases = communityScannedPurchases,
            communityBuyNoticeId = communityBuyNoticeId,
            communitySellVisible = communitySellVisible,
            communitySellError = communitySellError,
            communitySellInProgress = communitySellInProgress,
            spxtrPreviewMint = spxtrPreviewMint,
            tokenLaunchUi = tokenLaunchUi,
            hasChristmasChatAccess = hasChristmasChatAccess,
            selectedCommunityTokenMint = selectedCommunityTokenMint,
            communityChatVisible = communityChatVisible,
            avatarVariant = avatarVariant,
            chatState = chatState,
            mainSolanaAddress = mainSolanaAddress,
            chatRepository = chatRepository,
            localUiClearInProgress = localUiClearInProgress,
            localCommunityChatMessages = localCommunityChatMessages,
            launchTokenVisible = launchTokenVisible,
            mainSolanaWallet = mainSolanaWallet,
            tokenLaunchSession = tokenLaunchSession,
            predictionSession = predictionSession,
            predictionBalanceVisible = predictionBalanceVisible,
            previewUserId = previewUserId,
            practiceUsdcAvailable = practiceUsdcAvailable,
            model = model,
            purchaseActivity = purchaseActivity,
            walletActivity = walletActivity,
            stocks = stocks,
            transferHistory = transferHistory,
            visibleWalletTransactions = visibleWalletTransactions,
            transferHistoryStorageHealthy = transferHistoryStorageHealthy,
            transferHistoryVisible = transferHistoryVisible,
            authenticatedUser = authenticatedUser,
            walletPage = walletPage,
            onPrepareTransfer = onPrepareTransfer,
            onSubmitTransfer = onSubmitTransfer,
            onCheckTransferStatus = onCheckTransferStatus,
            meteoraRoute = meteoraRoute,
            marketOverlay = marketOverlay,
            holdings = holdings,
            previewHoldings = previewHoldings,
            legacySpcxxHolding = legacySpcxxHolding,
            watched = watched,
            fixtures = fixtures,
            connection = connection,
            meteoraWarmup = meteoraWarmup,
            portfolio = portfolio,
            walletNotice = walletNotice,
            previewSpendableSolUsd = previewSpendableSolUsd,
            purchaseState = purchaseState,
            walletPortfolio = walletPortfolio,
            verifiedWallets = verifiedWallets,
            activity = activity,
            meteoraLoading = meteoraLoading,
            meteoraError = meteoraError,
            marketQuery = marketQuery,
            watchlistOnly = watchlistOnly,
            pantaPredictionApi = pantaPredictionApi,
            previouslyPurchasedCommunityTokens = previouslyPurchasedCommunityTokens,
            onCommunityTokenScanned = onCommunityTokenScanned,
            previewWalletBalanceUsd = previewWalletBalanceUsd,
            previewHoldingUsd = previewHoldingUsd,
            visibleDevnetSol = visibleDevnetSol,
            accountNotice = accountNotice,
            application = application,
            spxtrCommunityVisible = spxtrCommunityVisible,
            onLogout = onLogout,
        )
        }
        // Any non-null marketOverlay value opens the dialog. Only the exact string "search" asks
        // it to focus the search field, and any other non-null value opens it without focus. Query
        // edits and watchlist toggles go straight into the shared marketQuery and watchlistOnly
        // holders. Dismissing sets marketOverlay to null, which removes the dialog on the next
        // recomposition. The let parameter is unused, and focusSearch reads marketOverlay.value
        // again.
        marketOverlay.value?.let {
            MarketControlsDialog(
                query = marketQuery.value,
                onQueryChange = { marketQuery.value = it },
                watchlistOnly = watchlistOnly.value,
                onWatchlistOnlyChange = { watchlistOnly.value = it },
                focusSearch = marketOverlay.value == "search",
                onDismiss = { marketOverlay.value = null },
            )
        }
        // The banner for a completed buy comes from the shared buyNotice holder and carries the
        // notice's solscanUrl. The modifier pins it to the top center of the enclosing box, pushes
        // it below the status bar inset, and adds rd(9f) of extra top padding. The modifier chain
        // starts from align inside with(boxScope), because align exists only in a box scope.
        buyNotice.value?.let { notice ->
            StockBuySuccessNotice(
                buy = notice.stock,
                modifier = with(boxScope) { Modifier.align(Alignment.TopCenter) }
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(top = rd(9f)),
                solscanUrl = notice.solscanUrl,
            )
        }
        // The preview session's buy notice uses the same placement but passes no solscanUrl. This
        // value is a plain property read from previewSession rather than a MutableState here. If
        // both this notice and buyNotice are set, the two banners share the same position and this
        // one is drawn over the first.
        previewSession.buyNotice?.let { notice ->
            StockBuySuccessNotice(
                buy = notice,
                modifier = with(boxScope) { Modifier.align(Alignment.TopCenter) }
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(top = rd(9f)),
            )
        }
        // Only whether communityBuyNoticeId is non-null is checked. The id itself is not passed
        // on, and the banner always gets the fixed launch label "Christmas". It uses the same
        // top-center, status-bar-inset placement as the stock banners. If a stock banner is
        // visible at the same time, this one is drawn over it because it is emitted last.
        communityBuyNoticeId.value?.let {
            CommunityBuySuccessNotice(
                launchLabel = "Christmas",
                modifier = with(boxScope) { Modifier.align(Alignment.TopCenter) }
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(top = rd(9f)),
            )
        }
    }

}
