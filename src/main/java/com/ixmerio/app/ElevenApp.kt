package com.ixmerio.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.ixmerio.app.auth.DeviceUnlockSurface
import com.ixmerio.app.auth.DeviceUnlockState
import com.ixmerio.app.auth.ElevenAuthState
import com.ixmerio.app.auth.EntrySurface
import com.ixmerio.app.auth.IntroSurface
import com.ixmerio.app.auth.LoginSurface
import com.ixmerio.app.auth.SessionShieldSurface
import com.ixmerio.app.auth.SocialLoginProvider
import com.ixmerio.app.auth.entrySurface
import com.ixmerio.app.data.CommunityTokenMintValidation
import com.ixmerio.app.data.MeteoraMarketToken
import com.ixmerio.app.data.MeteoraMarketWarmup
import com.ixmerio.app.screens.AccountCenterScreen
import com.ixmerio.app.screens.CommunityChatMessage
import com.ixmerio.app.screens.CommunityTokenDetailScreen
import com.ixmerio.app.screens.SPXTR
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.rememberCoroutineScope
import com.ixmerio.app.screens.CommunityScannedTokenPurchase
import com.ixmerio.app.screens.CommunityUiActivity
import com.ixmerio.app.screens.MarketControlsDialog
import com.ixmerio.app.screens.MarketQuery
import com.ixmerio.app.screens.MeteoraTokenDetailScreen
import com.ixmerio.app.screens.SharedMainHeader
import com.ixmerio.app.screens.WalletPage
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import com.ixmerio.core.stock.Stock
import com.ixmerio.core.stock.StockId
import androidx.compose.ui.platform.LocalContext
import com.ixmerio.app.auth.WalletChain
import com.ixmerio.app.data.PantaAccessTokenProvider
import com.ixmerio.app.data.PantaPredictionClient
import com.ixmerio.app.screens.PredictionBalanceScreen
import com.ixmerio.app.tokenlaunch.TokenLaunchReceiptStore
import kotlinx.coroutines.CoroutineScope
import com.ixmerio.app.auth.UserWallet
import com.ixmerio.core.stock.flow.StockDestination
import com.ixmerio.app.purchase.PurchasePhase
import com.ixmerio.app.screens.StockBuySuccessNotice
import com.ixmerio.app.screens.purchaseHistorySolscanUrl
import com.ixmerio.core.stock.flow.OrderSide
import kotlinx.coroutines.delay

/**
 * The app screen: the current route and, on the root tabs, the StockDock. Which surface shows at
 * all (the intro, then sign-in, session shield, device unlock or this app) is chosen first, by
 * auth/EntrySurfaceKt's entrySurface(authState, deviceUnlockState); with no sign-in state the app
 * is shown.
 */
@Composable
internal fun ElevenApp(
    model: ElevenViewModel,
    application: IxmeRioApplication,
    authState: ElevenAuthState? = null,
    deviceUnlockState: DeviceUnlockState = DeviceUnlockState(),
    introComplete: Boolean = true,
    onFinishIntro: () -> Unit = {},
    onSignIn: (SocialLoginProvider) -> Unit = {},
    onRetrySessionRestore: () -> Unit = {},
    onLogout: () -> Unit = {},
    onUnlock: () -> Unit = {},
    onOpenSecuritySettings: () -> Unit = {},
) {
    if (!introComplete) return IntroSurface(onFinishIntro)
    when (entrySurface(authState, deviceUnlockState)) {
        EntrySurface.LOGIN -> return LoginSurface(requireNotNull(authState), onSignIn)
        EntrySurface.SESSION_SHIELD -> return SessionShieldSurface(authState, onRetrySessionRestore, onLogout)
        EntrySurface.DEVICE_UNLOCK -> return DeviceUnlockSurface(deviceUnlockState, onUnlock, onOpenSecuritySettings, onLogout)
        EntrySurface.APP -> Unit
    }
    val accountCenter by model.accountCenter.collectAsStateWithLifecycle()
    val tab by model.tab.collectAsStateWithLifecycle()
    val destination by model.stockFlow.destination.collectAsStateWithLifecycle()

    // Compose state holders of the app screen. The pieces of the screen take the holders, so each
    // reads the current value and writes it back for every other reader.
    val boundUserId = remember { mutableStateOf("") }
    val lastBuyNoticeQuoteId = remember { mutableStateOf("") }

    val buyNotice = remember { mutableStateOf<CompletedBuyNotice?>(null) }
    val walletPage = remember { mutableStateOf(WalletPage.HOME) }
    val transferHistoryVisible = remember { mutableStateOf(false) }
    val predictionBalanceVisible = remember { mutableStateOf(false) }
    val launchTokenVisible = remember { mutableStateOf(false) }
    /**
     * Null until a token is opened.
     */
    val selectedCommunityTokenMint = remember { mutableStateOf<String?>(null) }
    val communityChatVisible = remember { mutableStateOf(false) }
    val communityBuyVisible = remember { mutableStateOf(false) }
    val communitySellVisible = remember { mutableStateOf(false) }
    val communityBuyInProgress = remember { mutableStateOf(false) }
    val communityBuyError = remember { mutableStateOf<String?>(null) }
    val communitySellInProgress = remember { mutableStateOf(false) }
    val communitySellError = remember { mutableStateOf<String?>(null) }
    // Null while no buy notice shows.
    val communityBuyNoticeId = remember { mutableStateOf<String?>(null) }
    val communityScannedPurchases = remember { mutableStateOf<List<CommunityScannedTokenPurchase>>(emptyList()) }
    val communityUiActivity = remember { mutableStateOf<List<CommunityUiActivity>>(emptyList()) }
    /**
     * The int-specific state holder stores this counter without boxing on each update.
     */
    val localUiFlowRevision = remember { mutableIntStateOf(0) }
    val localUiClearInProgress = remember { mutableStateOf(false) }
    val localCommunityChatMessages = remember { mutableStateOf<List<CommunityChatMessage>>(emptyList()) }
    // Null until a mint is validated.
    val communityMintValidation = remember { mutableStateOf<CommunityTokenMintValidation?>(null) }
    // Market data streams while the app is visible.
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(model, lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { model.refreshWhileVisibleBridge() }
    }

    // Meteora's token list, started once and refreshed while it goes stale, and the route state of
    // the token opened from it.
    val meteoraWarmup = application.meteoraWarmup
    LaunchedEffect(meteoraWarmup) { meteoraWarmup.start() }
    ObservePublicMeteoraWarmup(meteoraWarmup, model.isLive)
    val meteoraRoute = rememberMeteoraRouteState(application.meteoraFeed, meteoraWarmup)
    val meteora by meteoraWarmup.state.collectAsStateWithLifecycle()

    // The Stocks tab: its stocks, and the query, watchlist flag and open dialog it shares with the
    // stock filter dialog.
    val stocks by model.repository.catalog.collectAsStateWithLifecycle()
    val watched by model.watched.collectAsStateWithLifecycle()
    val connection by model.connection.collectAsStateWithLifecycle()
    val marketOverlay = remember { mutableStateOf<String?>(null) }
    val marketQuery = remember { mutableStateOf(MarketQuery()) }
    val watchlistOnly = remember { mutableStateOf(false) }

    // The signed-in user and their main Solana wallet are the model's wallet session; the Panta
    // markets are read with the user's access token for the app backend.
    val authenticatedUserId by model.sessionUserId.collectAsStateWithLifecycle()
    val sessionWallets by model.sessionWallets.collectAsStateWithLifecycle()
    val mainSolanaWallet = sessionWallets.firstOrNull { it.chain == WalletChain.SOLANA }
    val context = LocalContext.current
    val predictionSession = rememberPredictionSession(context, authenticatedUserId, predictionWalletId(mainSolanaWallet))
    val pantaPredictionApi = remember(application) {
        val pantaAccessToken = object : PantaAccessTokenProvider {
            override suspend fun freshToken(expectedUserId: String) =
                requireNotNull(application.accessTokens.freshToken(expectedUserId)) { "Sign in to see prediction markets." }
        }
        PantaPredictionClient(BuildConfig.MARKET_DATA_URL, pantaAccessToken, allowLoopbackHttp = true)
    }
    // The token launch of the signed-in user and wallet: a confirmed launch or a stored preview
    // comes back, and a launch still running is cancelled when the app screen goes.
    val launchReceipts = remember(application) { TokenLaunchReceiptStore(application) }
    val confirmedLaunches = remember(authenticatedUserId) {
        authenticatedUserId?.let { runCatching { launchReceipts.receiptsForVerifiedUser(it) }.getOrNull() }.orEmpty()
    }
    val tokenLaunchSession = rememberTokenLaunchSession(context, authenticatedUserId, mainSolanaWallet?.address, confirmedLaunches)
    DisposableEffect(tokenLaunchSession.ui) { TokenLaunchDisposableEffect(tokenLaunchSession.ui) }
    // Clear local data (debug builds): holding Tokens on the Account tab or Activity on Home resets
    // every local flow of the signed-in user through the one bridge.
    val previewSession = rememberCommunityPreviewSession(context, authenticatedUserId)
    val clearLocalUiFlow = clearAllLocalUiFlowActionBridge(
        authenticatedUserId, mainSolanaWallet?.address, context, spxtrPreviewMint, tokenLaunchSession.ui, previewSession,
        authenticatedUserId.orEmpty(), predictionSession, localUiClearInProgress, localCommunityChatMessages, communityScannedPurchases,
        localUiFlowRevision, communityBuyInProgress, communityBuyVisible, communityBuyError, communitySellInProgress,
        communitySellVisible, communitySellError, communityBuyNoticeId, communityUiActivity, launchTokenVisible,
        selectedCommunityTokenMint, communityChatVisible,
    )
    // Both prediction price feeds stay warm while the app is in the foreground.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { feedForegroundLoop() }
    }

    // A buy executed on the order screen closes it and shows its notice, once per quote.
    val purchase by model.purchaseState.collectAsStateWithLifecycle()
    LaunchedEffect(purchase) {
        val quote = purchase.quote ?: return@LaunchedEffect
        val order = destination as? StockDestination.Order ?: return@LaunchedEffect
        val solscanUrl = purchaseHistorySolscanUrl(purchase.transactionSignature) ?: return@LaunchedEffect
        if (purchase.phase != PurchasePhase.COMPLETED || order.side != OrderSide.BUY || quote.id == lastBuyNoticeQuoteId.value) return@LaunchedEffect
        lastBuyNoticeQuoteId.value = quote.id
        stocks.firstOrNull { it.id == order.stockId }?.let { buyNotice.value = CompletedBuyNotice(quote.id, it, solscanUrl) }
        model.stockFlow.goBack()
    }
    LaunchedEffect(buyNotice.value) {
        val notice = buyNotice.value ?: return@LaunchedEffect
        delay(4_500)
        if (buyNotice.value == notice) buyNotice.value = null
    }

    // The account center and an open stock stand above every other route; the root tab shows when
    // nothing else is open, so closing a route returns to the tab it was opened from.
    val route = when {
        accountCenter -> VisualRoute.AccountCenter
        destination is StockDestination.Order -> (destination as StockDestination.Order)
            .let { VisualRoute.Order(it.stockId, it.side) }
        destination is StockDestination.Detail -> VisualRoute.Detail((destination as StockDestination.Detail).stockId)
        meteoraRoute.selectedToken != null -> VisualRoute.MeteoraDetail(meteoraRoute.selectedToken!!.mintAddress)
        selectedCommunityTokenMint.value != null -> {
            val mintAddress = selectedCommunityTokenMint.value.orEmpty()
            when {
                communityChatVisible.value -> VisualRoute.CommunityChat(mintAddress)
                communityBuyVisible.value -> VisualRoute.CommunityBuy(mintAddress)
                communitySellVisible.value -> VisualRoute.CommunitySell(mintAddress)
                else -> VisualRoute.CommunityTokenDetail(mintAddress)
            }
        }
        launchTokenVisible.value -> VisualRoute.LaunchToken
        walletPage.value != WalletPage.HOME -> VisualRoute.Wallet(walletPage.value)
        predictionBalanceVisible.value -> VisualRoute.PredictionBalance
        transferHistoryVisible.value -> VisualRoute.TransferHistory
        else -> VisualRoute.Root(tab)
    }

    // Back closes the route on top; on a root tab it is left to the activity.
    BackHandler(enabled = route !is VisualRoute.Root) {
        when (route) {
            VisualRoute.AccountCenter -> model.hideAccountCenterAction().invoke()
            is VisualRoute.Order, is VisualRoute.Detail -> model.stockFlow.goBack()
            is VisualRoute.CommunityChat -> communityChatVisible.value = false
            is VisualRoute.CommunityBuy -> communityBuyVisible.value = false
            is VisualRoute.CommunitySell -> communitySellVisible.value = false
            is VisualRoute.CommunityTokenDetail -> selectedCommunityTokenMint.value = null
            VisualRoute.LaunchToken -> launchTokenVisible.value = false
            is VisualRoute.Wallet -> walletPage.value = WalletPage.HOME
            VisualRoute.PredictionBalance -> predictionBalanceVisible.value = false
            VisualRoute.TransferHistory -> transferHistoryVisible.value = false
            // The Meteora detail closes through its own route state.
            is VisualRoute.MeteoraDetail -> meteoraRoute.selectedToken = null
            is VisualRoute.Root -> Unit
        }
    }

    // The community state holders the community routes share.
    val launchScope = rememberCoroutineScope()
    val spxtrCommunityVisible = remember { mutableStateOf(false) }
    val community = remember {
        CommunityRouteHolders(
            selectedCommunityTokenMint, communityChatVisible, communityBuyVisible, communitySellVisible,
            communityBuyError, communitySellError, communityMintValidation, communityScannedPurchases,
            communityBuyInProgress, communitySellInProgress, communityBuyNoticeId, communityUiActivity,
            localUiFlowRevision, spxtrCommunityVisible, launchScope,
        )
    }

    val routeBackground = WalletStyle.background
    // Orb 0 until a signed-in user picks the avatar variant.
    val avatarVariant = 0
    BoxWithConstraints(Modifier.fillMaxSize().background(routeBackground)) {
        Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            RouteScreenContent(
                targetRoute = route,
                routeBackground = routeBackground,
                avatarVariant = avatarVariant,
                model = model,
                meteoraRoute = meteoraRoute,
                stocks = stocks,
                watched = watched,
                connection = connection,
                meteoraTokens = meteora.tokens,
                meteoraLoading = meteora.loading,
                meteoraError = meteora.error,
                marketOverlay = marketOverlay,
                marketQuery = marketQuery,
                meteoraWarmup = meteoraWarmup,
                watchlistOnly = watchlistOnly,
                application = application,
                walletPage = walletPage,
                transferHistoryVisible = transferHistoryVisible,
                predictionSession = predictionSession,
                predictionBalanceVisible = predictionBalanceVisible,
                pantaPredictionApi = pantaPredictionApi,
                authenticatedUserId = authenticatedUserId,
                mainSolanaAddress = mainSolanaWallet?.address,
                tokenLaunch = TokenLaunchRouteHolders(tokenLaunchSession, launchScope, mainSolanaWallet, launchTokenVisible),
                community = community,
                onLogout = onLogout,
                onClearLocalUiFlow = clearLocalUiFlow,
            )
        }
        // Any non-null overlay value opens the stock filter dialog; only "search" focuses its
        // search field. Dismissing clears the value.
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
        // A completed buy carries its own Solscan link; it shows for 4.5 s.
        buyNotice.value?.let { notice ->
            StockBuySuccessNotice(
                buy = notice.stock,
                modifier = Modifier.align(Alignment.TopCenter).windowInsetsPadding(WindowInsets.statusBars).padding(top = rd(9f)),
                solscanUrl = notice.solscanUrl,
            )
        }
        CommunityBuyNoticeOverlay(
            community,
            Modifier.align(Alignment.TopCenter).windowInsetsPadding(WindowInsets.statusBars).padding(top = rd(9f)),
        )
        if (route is VisualRoute.Root) {
            StockDock(
                selected = route.tab,
                onSelect = remember(model) { SelectTabFunction(model) },
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding(),
                avatarVariant = avatarVariant,
            )
        }
    }
}

/**
 * The screen of one route, drawn on the route background. A root tab shows the header the root
 * tabs share, whose avatar opens the account center; a route whose screen is not in the build
 * shows the background alone.
 */
@Composable
internal fun RouteScreenContent(
    targetRoute: VisualRoute,
    routeBackground: Color,
    avatarVariant: Int,
    model: ElevenViewModel,
    meteoraRoute: MeteoraRouteState,
    stocks: List<Stock>,
    watched: Set<StockId>,
    connection: MarketConnectionState,
    meteoraTokens: List<MeteoraMarketToken>,
    meteoraLoading: Boolean,
    meteoraError: String?,
    marketOverlay: MutableState<String?>,
    marketQuery: MutableState<MarketQuery>,
    meteoraWarmup: MeteoraMarketWarmup,
    watchlistOnly: MutableState<Boolean>,
    application: IxmeRioApplication,
    walletPage: MutableState<WalletPage>,
    transferHistoryVisible: MutableState<Boolean>,
    predictionSession: PredictionSessionState,
    predictionBalanceVisible: MutableState<Boolean>,
    pantaPredictionApi: PantaPredictionClient?,
    authenticatedUserId: String?,
    mainSolanaAddress: String?,
    tokenLaunch: TokenLaunchRouteHolders,
    community: CommunityRouteHolders,
    onLogout: () -> Unit = {},
    onClearLocalUiFlow: () -> Unit = {},
) {
    // The wallet's USDC is the practice USDC the prediction balance adds from, and the Panta
    // header's balance; it is read while either shows it.
    val walletUsdc = model.walletPortfolio.collectAsStateWithLifecycle().value.usdc
    if (targetRoute == VisualRoute.Root(RootTab.Predictions) || targetRoute == VisualRoute.PredictionBalance) {
        val lifecycleOwner = LocalLifecycleOwner.current
        LaunchedEffect(lifecycleOwner, model) {
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { model.refreshWalletPortfolioWhileVisibleBridge() }
        }
    }
    Box(Modifier.fillMaxSize().background(routeBackground)) {
        when (targetRoute) {
            // The Predictions tab brings its own headers; its foot stays clear of the StockDock.
            VisualRoute.Root(RootTab.Predictions) -> PredictionsTabContent(
                model = model,
                predictionSession = predictionSession,
                predictionBalanceVisible = predictionBalanceVisible,
                pantaPredictionApi = pantaPredictionApi,
                authenticatedUserId = authenticatedUserId,
                mainSolanaAddress = mainSolanaAddress,
                walletUsdc = walletUsdc,
                modifier = Modifier.padding(bottom = rd(86f)),
            )
            // Home and Account draw the shared header themselves.
            is VisualRoute.Root -> if (targetRoute.tab == RootTab.Home) {
                WalletHomeRoute(model, application, avatarVariant, walletPage, transferHistoryVisible, onClearLocalUiFlow)
            } else if (targetRoute.tab == RootTab.Account) {
                AccountRoute(model, application, avatarVariant, community.localUiFlowRevision.intValue, onClearLocalUiFlow)
            } else if (targetRoute.tab == RootTab.Community && community.spxtrCommunityVisible.value) {
                CommunityTokenDetailScreen(SPXTR) { community.spxtrCommunityVisible.value = false }
            } else if (targetRoute.tab == RootTab.Community) Column(Modifier.fillMaxSize()) {
                SharedMainHeader(
                    avatarVariant = avatarVariant,
                    onAccount = remember(model) { RootTabsAccountCenterAction(model) },
                )
                CommunityTabRoute(model, application, community, tokenLaunch, onClearLocalUiFlow)
            } else Column(Modifier.fillMaxSize()) {
                SharedMainHeader(
                    avatarVariant = avatarVariant,
                    onAccount = remember(model) { RootTabsAccountCenterAction(model) },
                    onSearch = { if (targetRoute.tab == RootTab.Markets) marketOverlay.value = "search" },
                )
                if (targetRoute.tab == RootTab.Markets) {
                    MarketsTabComposable(
                        model, stocks, watched, connection, meteoraTokens, meteoraLoading, meteoraError,
                        meteoraRoute, marketOverlay, marketQuery, meteoraWarmup, watchlistOnly,
                    )
                } else {
                    val title = when (targetRoute.tab) {
                        RootTab.Home -> "Home"
                        RootTab.Markets -> "Stocks"
                        RootTab.Predictions -> "Predictions"
                        RootTab.Community -> "Community"
                        RootTab.Account -> "Account"
                    }
                    RefText(title, 34f, WalletStyle.white, FontWeight.Light, Modifier.padding(start = rd(32f), top = rd(16f)))
                }
            }
            is VisualRoute.Detail -> StockDetailRoute(model, targetRoute.stockId)
            is VisualRoute.Wallet -> WalletRoute(model, application, targetRoute.page, walletPage, transferHistoryVisible)
            VisualRoute.TransferHistory -> TransferHistoryRoute(model, application, transferHistoryVisible)
            VisualRoute.PredictionBalance -> PredictionBalanceScreen(
                onBack = { predictionBalanceVisible.value = false },
                ledger = predictionSession.ledger,
                transferStatus = predictionSession.accountedTransfer,
                sourceUsdcAvailable = predictionSession.practiceUsdcAvailable(walletUsdc),
                onRefresh = predictionSession::refreshAccountedTransfer,
                onSubmitTransfer = { direction, amount, requestId ->
                    predictionSession.submitLocalUsdcTransfer(direction, amount, requestId)
                },
            )
            VisualRoute.AccountCenter -> AccountCenterScreen(
                avatarVariant = avatarVariant,
                onBack = remember(model) { model.hideAccountCenterAction() },
                onLogout = onLogout,
            )
            is VisualRoute.MeteoraDetail -> meteoraRoute.selectedToken?.let { token ->
                MeteoraTokenDetailScreen(
                    token = token,
                    chart = meteoraRoute.chart,
                    chartLoading = meteoraRoute.chartLoading,
                    chartError = meteoraRoute.chartError,
                    selectedRange = meteoraRoute.chartRange,
                    onRangeSelected = { meteoraRoute.chartRange = it },
                    onBack = { meteoraRoute.selectedToken = null },
                    onRetry = { meteoraRoute.chartRefreshNonce += 1 },
                    description = meteoraRoute.description,
                    descriptionLoading = meteoraRoute.descriptionLoading,
                )
            }
            is VisualRoute.CommunityTokenDetail -> CommunityTokenDetailRoute(model, application, targetRoute.mintAddress, community)
            is VisualRoute.CommunityChat -> CommunityChatRoute(model, application, targetRoute.mintAddress, community)
            is VisualRoute.Order -> StockOrderRoute(model, targetRoute)
            is VisualRoute.CommunityBuy -> CommunityBuyRoute(model, application, targetRoute.mintAddress, community)
            is VisualRoute.CommunitySell -> CommunitySellRoute(model, targetRoute.mintAddress, community)
            VisualRoute.LaunchToken -> LaunchTokenRoute(
                tokenLaunch.session, tokenLaunch.launchScope, authenticatedUserId, tokenLaunch.mainSolanaWallet, tokenLaunch.visible,
            )
            else -> Unit
        }
    }
}

/**
 * Route depth: the root tabs are 0, a screen opened from them is 1, and a screen opened from that
 * one (an order, a token's chat, buy or sell) is 2.
 */
internal fun navigationDepth(route: VisualRoute): Int = when (route) {
    is VisualRoute.Root -> 0
    is VisualRoute.Detail,
    is VisualRoute.CommunityTokenDetail,
    is VisualRoute.MeteoraDetail,
    VisualRoute.LaunchToken,
    is VisualRoute.Wallet,
    VisualRoute.PredictionBalance,
    VisualRoute.TransferHistory,
    VisualRoute.AccountCenter -> 1
    is VisualRoute.Order,
    is VisualRoute.CommunityChat,
    is VisualRoute.CommunityBuy,
    is VisualRoute.CommunitySell -> 2
}

/** What the token launch route and its opener on the Community tab take from the app screen. */
internal class TokenLaunchRouteHolders(
    val session: TokenLaunchSessionState,
    val launchScope: CoroutineScope,
    val mainSolanaWallet: UserWallet?,
    val visible: MutableState<Boolean>,
)

internal fun openCommunityToken(
    selectedCommunityTokenMint: MutableState<String?>,
    communityChatVisible: MutableState<Boolean>,
    communityBuyVisible: MutableState<Boolean>,
    communitySellVisible: MutableState<Boolean>,
    communityBuyError: MutableState<String?>,
    communitySellError: MutableState<String?>,
    mintAddress: String,
) {
    // Opening a token also closes the chat, buy and sell panels, so the new token never starts
    // with the previous token's panel open.
    selectedCommunityTokenMint.value = mintAddress
    communityChatVisible.value = false
    communityBuyVisible.value = false
    communitySellVisible.value = false
    // Errors are cleared too, so a buy or sell failure from the last token does not appear under
    // the new one.
    communityBuyError.value = null
    communitySellError.value = null
}

// Accessors of the app screen's state holders, for the pieces that take a holder.
internal fun getLocalUiFlowRevision(localUiFlowRevision: MutableIntState): Int = localUiFlowRevision.intValue

internal fun setLocalUiFlowRevision(localUiFlowRevision: MutableIntState, value: Int) {
    localUiFlowRevision.intValue = value
}

internal fun getLocalUiClearInProgress(localUiClearInProgress: MutableState<Boolean>): Boolean =
    localUiClearInProgress.value

internal fun setLocalUiClearInProgress(localUiClearInProgress: MutableState<Boolean>, value: Boolean) {
    localUiClearInProgress.value = value
}

internal fun setLocalCommunityChatMessages(
    localCommunityChatMessages: MutableState<List<CommunityChatMessage>>,
    value: List<CommunityChatMessage>,
) {
    localCommunityChatMessages.value = value
}

internal fun getCommunityScannedPurchases(
    communityScannedPurchases: MutableState<List<CommunityScannedTokenPurchase>>,
): List<CommunityScannedTokenPurchase> = communityScannedPurchases.value

internal fun setCommunityScannedPurchases(
    communityScannedPurchases: MutableState<List<CommunityScannedTokenPurchase>>,
    value: List<CommunityScannedTokenPurchase>,
) {
    communityScannedPurchases.value = value
}

internal fun setCommunityUiActivity(
    communityUiActivity: MutableState<List<CommunityUiActivity>>,
    value: List<CommunityUiActivity>,
) {
    communityUiActivity.value = value
}

internal fun setCommunityBuyInProgress(communityBuyInProgress: MutableState<Boolean>, value: Boolean) {
    communityBuyInProgress.value = value
}

internal fun setCommunityBuyVisible(communityBuyVisible: MutableState<Boolean>, value: Boolean) {
    communityBuyVisible.value = value
}

internal fun setCommunityBuyError(communityBuyError: MutableState<String?>, value: String?) {
    communityBuyError.value = value
}

internal fun isCommunitySellInProgress(communitySellInProgress: MutableState<Boolean>): Boolean =
    communitySellInProgress.value

internal fun setCommunitySellInProgress(communitySellInProgress: MutableState<Boolean>, value: Boolean) {
    communitySellInProgress.value = value
}

internal fun setCommunitySellVisible(communitySellVisible: MutableState<Boolean>, value: Boolean) {
    communitySellVisible.value = value
}

internal fun setCommunitySellError(communitySellError: MutableState<String?>, value: String?) {
    communitySellError.value = value
}

internal fun setCommunityBuyNoticeId(communityBuyNoticeId: MutableState<String?>, value: String?) {
    communityBuyNoticeId.value = value
}

internal fun setLaunchTokenVisible(launchTokenVisible: MutableState<Boolean>, value: Boolean) {
    launchTokenVisible.value = value
}

internal fun getSelectedCommunityTokenMint(selectedCommunityTokenMint: MutableState<String?>): String? =
    selectedCommunityTokenMint.value

internal fun setSelectedCommunityTokenMint(selectedCommunityTokenMint: MutableState<String?>, value: String?) {
    selectedCommunityTokenMint.value = value
}

internal fun setCommunityChatVisible(communityChatVisible: MutableState<Boolean>, value: Boolean) {
    communityChatVisible.value = value
}
