/*
 * Picks the surface to show from intro, sign-in and device-unlock state. On the app surface it
 * keeps the screen's navigation and community state in Compose holders, which the rest of the
 * screen reads and writes. ElevenApp derives one VisualRoute from those holders and the model's
 * stock destination by a fixed priority, closes the top route on back, and passes every holder and
 * derived value to ElevenAppRouteContent, which draws inside a full-screen box with the StockDock
 * on root tabs. RouteScreenContent turns a route into its screen and starts the wallet refresh on
 * the routes that show the balance. The top-level helpers reset or write those same holders, and
 * previewStockHoldings folds the preview wallet's buys into one valued holding per stock.
 */
package com.ixmerio.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.rememberCoroutineScope
import com.ixmerio.app.screens.CommunityScannedTokenPurchase
import com.ixmerio.app.screens.CommunityUiActivity
import com.ixmerio.app.screens.MarketQuery
import com.ixmerio.app.screens.MeteoraTokenDetailScreen
import com.ixmerio.app.screens.SharedMainHeader
import com.ixmerio.app.screens.WalletPage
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
import com.ixmerio.app.screens.purchaseHistorySolscanUrl
import com.ixmerio.core.stock.flow.OrderSide
import kotlinx.coroutines.delay
import android.content.Context
import com.ixmerio.app.communitybuy.CommunityPurchasedToken
import com.ixmerio.app.communitybuy.CommunityPurchasedTokenStore
import com.ixmerio.app.data.CommunityChatRepository
import com.ixmerio.app.data.CommunityChatState
import com.ixmerio.app.data.CompletedPurchasesSnapshot
import com.ixmerio.app.data.FixturePortfolio
import com.ixmerio.app.data.FixtureStockData
import com.ixmerio.app.data.WalletPortfolioViewState
import com.ixmerio.app.data.WalletTransaction
import com.ixmerio.app.data.WalletTransactionsSnapshot
import com.ixmerio.app.purchase.PurchaseUiState
import com.ixmerio.app.screens.CommunityScannedTokenPurchaseStore
import com.ixmerio.app.screens.CommunityUiActivityStore
import com.ixmerio.app.screens.PreviewStockHolding
import com.ixmerio.app.screens.PreviewWalletState
import com.ixmerio.app.screens.PrimaryStockRow
import com.ixmerio.app.tokenlaunch.TokenLaunchUiController
import com.ixmerio.app.wallet.PreparedTransfer
import com.ixmerio.app.wallet.TransferDraft
import com.ixmerio.app.wallet.TransferJournalRecord
import com.ixmerio.app.wallet.TransferStatusObservation
import com.ixmerio.app.wallet.WalletSubmission
import java.math.BigDecimal

/**
 * The app screen: the current route and, on the root tabs, the StockDock. Which surface shows at
 * all (the intro, then sign-in, session shield, device unlock or this app) is chosen first, by
 * auth/EntrySurfaceKt's entrySurface(authState, deviceUnlockState); with no sign-in state the
 * session shield shows.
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
    // The intro and each entry surface return before any remember below. Leaving the APP surface
    // therefore drops every holder this screen keeps, and they start again from their defaults
    // when it comes back.
    if (!introComplete) return IntroSurface(onFinishIntro)
    when (entrySurface(authState, deviceUnlockState)) {
        // requireNotNull throws if entrySurface chooses LOGIN while authState is null.
        EntrySurface.LOGIN -> return LoginSurface(requireNotNull(authState), onSignIn)
        EntrySurface.SESSION_SHIELD -> return SessionShieldSurface(authState, onRetrySessionRestore, onLogout)
        EntrySurface.DEVICE_UNLOCK -> return DeviceUnlockSurface(deviceUnlockState, onUnlock, onOpenSecuritySettings, onLogout)
        EntrySurface.APP -> Unit
    }
    // The model's app state as one snapshot; destination, stocks, root tab, purchase state and
    // portfolio below all come from it.
    val appModel = collectAppModelState(model)
    val destination = appModel.destination
    val stocks = appModel.stocks

    // Compose state holders of the app screen. The pieces of the screen take the holders, so each
    // reads the current value and writes it back for every other reader.
    val lastBuyNoticeQuoteId = remember { mutableStateOf("") }

    // Set by the purchase effect below when a stock buy completes, and cleared 4.5 seconds later
    // by the effect keyed on it.
    val buyNotice = remember { mutableStateOf<CompletedBuyNotice?>(null) }
    // HOME means no wallet page is open; any other page becomes the Wallet route, which ranks
    // below the launch route.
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
    // True while a community buy runs; written through setCommunityBuyInProgress by the screens
    // that take the holder.
    val communityBuyInProgress = remember { mutableStateOf(false) }
    val communityBuyError = remember { mutableStateOf<String?>(null) }
    val communitySellInProgress = remember { mutableStateOf(false) }
    val communitySellError = remember { mutableStateOf<String?>(null) }
    // Null while no buy notice shows.
    val communityBuyNoticeId = remember { mutableStateOf<String?>(null) }
    // Replaced from CommunityScannedTokenPurchaseStore whenever the user or the root tab changes,
    // so writes made only to this holder last until then.
    val communityScannedPurchases = remember { mutableStateOf<List<CommunityScannedTokenPurchase>>(emptyList()) }
    val communityUiActivity = remember { mutableStateOf<List<CommunityUiActivity>>(emptyList()) }
    // A counter used as a remember key: bumping it makes previouslyPurchasedCommunityTokens read
    // its store again.
    val localUiFlowRevision = remember { mutableIntStateOf(0) }
    val localUiClearInProgress = remember { mutableStateOf(false) }
    val localCommunityChatMessages = remember { mutableStateOf<List<CommunityChatMessage>>(emptyList()) }
    // Null until a mint is validated.
    val communityMintValidation = remember { mutableStateOf<CommunityTokenMintValidation?>(null) }
    val spxtrCommunityVisible = remember { mutableStateOf(false) }
    // Market data streams while the app is visible.
    val lifecycleOwner = LocalLifecycleOwner.current
    // repeatOnLifecycle cancels the refresh when the screen drops below STARTED and runs it again
    // on the next start. A new model or lifecycle owner restarts the whole effect.
    LaunchedEffect(model, lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { model.refreshWhileVisibleBridge() }
    }

    // Meteora's token list, started once and refreshed while it goes stale, and the route state of
    // the token opened from it.
    val meteoraWarmup = application.meteoraWarmup
    // Keyed on the warmup instance, so start runs once per instance rather than on every
    // recomposition.
    LaunchedEffect(meteoraWarmup) { meteoraWarmup.start() }
    ObservePublicMeteoraWarmup(meteoraWarmup, model.isLive)
    val meteoraRoute = rememberMeteoraRouteState(application.meteoraFeed, meteoraWarmup)
    // The warmup's tokens, loading flag and error, passed on to the markets tab and the route
    // content.
    val meteora by meteoraWarmup.state.collectAsStateWithLifecycle()

    // The query, watchlist flag and open dialog the Stocks tab shares with the stock filter dialog.
    val marketOverlay = remember { mutableStateOf<String?>(null) }
    // Held here rather than in the tab, so the search text, filter and watchlist flag survive
    // switching tabs and opening a stock.
    val marketQuery = remember { mutableStateOf(MarketQuery()) }
    val watchlistOnly = remember { mutableStateOf(false) }

    // The signed-in user and their main Solana wallet are the model's wallet session; the Panta
    // markets are read with the user's access token for the app backend.
    val authenticatedUserId by model.sessionUserId.collectAsStateWithLifecycle()
    val sessionWallets by model.sessionWallets.collectAsStateWithLifecycle()
    // The first Solana wallet in session order is the main one. With none, every address derived
    // from it below is null.
    val mainSolanaWallet = sessionWallets.firstOrNull { it.chain == WalletChain.SOLANA }
    val context = LocalContext.current
    val predictionSession = rememberPredictionSession(context, authenticatedUserId, predictionWalletId(mainSolanaWallet))
    // Built once per application. Each freshToken call asks the application for a token for the
    // expected user. A null token throws with the sign-in message rather than letting the client
    // go on without one.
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
    // Read again only when the signed-in user changes. No user, or any exception while reading the
    // receipts, gives an empty list.
    val confirmedLaunches = remember(authenticatedUserId) {
        authenticatedUserId?.let { runCatching { launchReceipts.receiptsForVerifiedUser(it) }.getOrNull() }.orEmpty()
    }
    val tokenLaunchSession = rememberTokenLaunchSession(context, authenticatedUserId, mainSolanaWallet?.address, confirmedLaunches)
    // Keyed on the launch controller, so a new controller disposes the effect of the old one
    // before its own starts.
    DisposableEffect(tokenLaunchSession.ui) { TokenLaunchDisposableEffect(tokenLaunchSession.ui) }
    // The debug preview wallet of the signed-in user, which settles preview stock buys.
    val previewSession = rememberPreviewSession(context, authenticatedUserId, model)
    // Both prediction price feeds stay warm while the app is in the foreground.
    LaunchedEffect(lifecycleOwner) {
        // feedForegroundLoop runs while STARTED and is cancelled below it. Unlike the model
        // refresh above, this effect is keyed only on the lifecycle owner.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { feedForegroundLoop() }
    }

    // A buy executed on the order screen closes it and shows its notice, once per quote.
    val purchase = appModel.purchaseState
    // Restarts on every new purchase state. Each early return skips the notice: no quote, no order
    // route open, or no purchase history link for the signature.
    LaunchedEffect(purchase) {
        val quote = purchase.quote ?: return@LaunchedEffect
        val order = destination as? StockDestination.Order ?: return@LaunchedEffect
        val solscanUrl = purchaseHistorySolscanUrl(purchase.transactionSignature) ?: return@LaunchedEffect
        // Only a completed buy shows a notice. The quote id is stored before the notice is set. So
        // reopening an order while quote q1 is still the finished purchase state neither shows q1
        // again nor closes the new order; a later quote q2 shows its own notice.
        if (purchase.phase != PurchasePhase.COMPLETED || order.side != OrderSide.BUY || quote.id == lastBuyNoticeQuoteId.value) return@LaunchedEffect
        lastBuyNoticeQuoteId.value = quote.id
        // A stock missing from the catalog gets no notice, but the order screen still closes
        // below.
        stocks.firstOrNull { it.id == order.stockId }?.let { buyNotice.value = CompletedBuyNotice(quote.id, it, solscanUrl) }
        model.stockFlow.goBack()
    }
    // Changing the notice cancels this wait and starts one for the new value. The equality check
    // clears only the notice this wait began with.
    LaunchedEffect(buyNotice.value) {
        val notice = buyNotice.value ?: return@LaunchedEffect
        delay(4_500)
        if (buyNotice.value == notice) buyNotice.value = null
    }
    // The same 4.5-second timeout as the stock buy notice, applied to the community buy notice id.
    LaunchedEffect(communityBuyNoticeId.value) {
        val noticeId = communityBuyNoticeId.value ?: return@LaunchedEffect
        delay(4_500)
        // A newer notice set in the meantime is left showing.
        if (communityBuyNoticeId.value == noticeId) communityBuyNoticeId.value = null
    }
    // The user's scanned tokens and community activity, as their local stores hold them, read again
    // when a tab opens.
    LaunchedEffect(authenticatedUserId, appModel.rootTab) {
        // A null user gives empty lists. Both stores are read again on each change of user or root
        // tab, replacing whatever the screens wrote into these holders.
        communityScannedPurchases.value = authenticatedUserId?.let { CommunityScannedTokenPurchaseStore.read(context, it) }.orEmpty()
        communityUiActivity.value = authenticatedUserId?.let { CommunityUiActivityStore.read(context, it) }.orEmpty()
    }

    // The wallet: its transfers, activity, devnet SOL and completed purchases, and the holdings and
    // preview holdings the Account tab lists.
    val transferHistory by (application.transfers?.history ?: noTransfers).collectAsStateWithLifecycle()
    // Wallet activity for the session wallets, main address and transfer history. It supplies the
    // purchase, wallet and devnet activity passed on below.
    val activity = rememberWalletActivity(application, model.isLive, authenticatedUserId, sessionWallets, mainSolanaWallet?.address, transferHistory)
    val walletPortfolio = appModel.walletPortfolio
    // Only asset ids with a positive quantity count as held; zero or negative quantities drop out.
    // A stock is listed in holdings when any of its deployment addresses is in this set.
    val heldAssets = walletPortfolio.tokenHoldings.filter { it.quantity.signum() > 0 }.map { it.assetId }.toSet()
    val previewHoldings = previewStockHoldings(previewSession.wallet, stocks)
    // Present only when the preview session has a position and the catalog has a stock with symbol
    // SPCXX. Its value is price times tokens, or the spent amount when there is no price: 2 tokens
    // at price 10 are valued 20, whatever was spent.
    val legacySpcxxHolding = previewSession.spcxxPosition?.let { position ->
        stocks.firstOrNull { it.symbol == "SPCXX" }
            ?.let { PreviewStockHolding(it, position.tokens, it.quote.price?.multiply(position.tokens) ?: position.spentUsd, position.spentUsd) }
    }
    // Reloaded when the user, the main address or localUiFlowRevision changes. Without a user or
    // an address the list is empty.
    val previouslyPurchasedCommunityTokens = remember(authenticatedUserId, mainSolanaWallet?.address, localUiFlowRevision.intValue) {
        val userId = authenticatedUserId
        val address = mainSolanaWallet?.address
        if (userId == null || address == null) emptyList() else CommunityPurchasedTokenStore(context).load(userId, address)
    }

    // The account center and an open stock stand above every other route; the root tab shows when
    // nothing else is open, so closing a route returns to the tab it was opened from.
    val route = when {
        appModel.accountCenter -> VisualRoute.AccountCenter
        destination is StockDestination.Order -> VisualRoute.Order(destination.stockId, destination.side)
        destination is StockDestination.Detail -> VisualRoute.Detail(destination.stockId)
        // Reached only with no account center and no stock order or detail open, so an open stock
        // covers an open market token.
        meteoraRoute.selectedToken != null -> VisualRoute.MeteoraDetail(meteoraRoute.selectedToken!!.mintAddress)
        // Within an open community token, chat outranks buy and buy outranks sell. With two flags
        // set, the higher one shows and back clears it first. The mint is non-null in this branch;
        // orEmpty only narrows the type.
        selectedCommunityTokenMint.value != null -> {
            val mintAddress = selectedCommunityTokenMint.value.orEmpty()
            when {
                communityChatVisible.value -> VisualRoute.CommunityChat(mintAddress)
                communityBuyVisible.value -> VisualRoute.CommunityBuy(mintAddress)
                communitySellVisible.value -> VisualRoute.CommunitySell(mintAddress)
                else -> VisualRoute.CommunityTokenDetail(mintAddress)
            }
        }
        // Launch, wallet page, prediction balance and transfer history follow in that order, each
        // shown only when every route above is closed.
        launchTokenVisible.value -> VisualRoute.LaunchToken
        walletPage.value != WalletPage.HOME -> VisualRoute.Wallet(walletPage.value)
        predictionBalanceVisible.value -> VisualRoute.PredictionBalance
        transferHistoryVisible.value -> VisualRoute.TransferHistory
        else -> VisualRoute.Root(appModel.rootTab)
    }

    // Back closes the route on top; on a root tab it is left to the activity.
    BackHandler(enabled = route !is VisualRoute.Root) {
        // Each branch clears only the state of the route on top. Closing a token detail leaves its
        // chat, buy and sell flags as they are, and openCommunityToken resets them when a token
        // opens again.
        when (route) {
            // hideAccountCenterAction returns the closing action, which is invoked here at once.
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

    // Tied to this screen's composition: coroutines started in it are cancelled when ElevenApp
    // leaves composition, for example when the entry surface changes.
    val launchScope = rememberCoroutineScope()
    // A scanned or pasted mint opens once the backend finds it a community token.
    val onCommunityTokenScanned = remember(application, authenticatedUserId) {
        CommunityTokenScan(
            application, authenticatedUserId, launchScope, communityMintValidation,
            OpenCommunityTokenRef(
                selectedCommunityTokenMint, communityChatVisible, communityBuyVisible, communitySellVisible,
                communityBuyError, communitySellError,
            ),
        )
    }
    val routeBackground = WalletStyle.background
    // Orb 0 until a signed-in user picks the avatar variant.
    val avatarVariant = 0
    val previewWallet = previewSession.wallet
    BoxWithConstraints(Modifier.fillMaxSize().background(routeBackground)) {
        // ElevenAppRouteContent gets this box as boxScope, and the value it returns is invoked at
        // once by the trailing ().
        ElevenAppRouteContent(
            route = route,
            previewSession = previewSession,
            boxScope = this,
            routeBackground = routeBackground,
            previewSpendableSol = previewWallet.availableSol,
            previewSpendableUsdc = previewWallet.availableUsdc,
            previewSolPriceUsd = PreviewWalletState.SOL_USD_RATE,
            communityBuyVisible = communityBuyVisible,
            communityBuyError = communityBuyError,
            authenticatedUserId = authenticatedUserId,
            communityBuyInProgress = communityBuyInProgress,
            communityMintValidation = communityMintValidation,
            localUiFlowRevision = localUiFlowRevision,
            launchScope = launchScope,
            meteoraTokens = meteora.tokens,
            context = context,
            communityUiActivity = communityUiActivity,
            communityScannedPurchases = communityScannedPurchases,
            communityBuyNoticeId = communityBuyNoticeId,
            communitySellVisible = communitySellVisible,
            communitySellError = communitySellError,
            communitySellInProgress = communitySellInProgress,
            spxtrPreviewMint = spxtrPreviewMint,
            tokenLaunchUi = tokenLaunchSession.ui,
            // Nothing in the build grants the local Christmas chat (its append has no caller).
            hasChristmasChatAccess = false,
            selectedCommunityTokenMint = selectedCommunityTokenMint,
            communityChatVisible = communityChatVisible,
            avatarVariant = avatarVariant,
            // Read, not collected: no route reads it here (the chat route collects the repository's
            // state itself), so a chat update need not recompose the app screen.
            chatState = application.communityChat.state.value,
            mainSolanaAddress = mainSolanaWallet?.address,
            chatRepository = application.communityChat,
            localUiClearInProgress = localUiClearInProgress,
            localCommunityChatMessages = localCommunityChatMessages,
            launchTokenVisible = launchTokenVisible,
            mainSolanaWallet = mainSolanaWallet,
            tokenLaunchSession = tokenLaunchSession,
            predictionSession = predictionSession,
            predictionBalanceVisible = predictionBalanceVisible,
            previewUserId = authenticatedUserId,
            practiceUsdcAvailable = predictionSession.practiceUsdcAvailable(walletPortfolio.usdc),
            model = model,
            purchaseActivity = activity.purchaseActivity,
            walletActivity = activity.walletActivity,
            stocks = stocks,
            transferHistory = transferHistory,
            visibleWalletTransactions = activity.walletActivity?.transactions.orEmpty(),
            transferHistoryStorageHealthy = true,
            transferHistoryVisible = transferHistoryVisible,
            authenticatedUser = authState,
            walletPage = walletPage,
            onPrepareTransfer = { draft -> prepareTransfer(application, draft) },
            onSubmitTransfer = { prepared -> submitTransfer(application, prepared) },
            onCheckTransferStatus = { prepared, submission -> lookupTransferStatus(application, prepared, requireNotNull(submission)) },
            meteoraRoute = meteoraRoute,
            marketOverlay = marketOverlay,
            holdings = stocks.filter { stock -> stock.deployments.any { it.address in heldAssets } }.map { PrimaryStockRow(it) },
            previewHoldings = previewHoldings,
            legacySpcxxHolding = legacySpcxxHolding,
            watched = appModel.watched,
            fixtures = model.fixtures,
            connection = appModel.connection,
            meteoraWarmup = meteoraWarmup,
            portfolio = remember { FixturePortfolio() },
            // Nothing in the build raises a wallet or account notice.
            walletNotice = null,
            previewSpendableSolUsd = previewWallet.availableSolUsd,
            purchaseState = purchase,
            walletPortfolio = walletPortfolio,
            verifiedWallets = sessionWallets,
            activity = activity,
            meteoraLoading = meteora.loading,
            meteoraError = meteora.error,
            marketQuery = marketQuery,
            watchlistOnly = watchlistOnly,
            pantaPredictionApi = pantaPredictionApi,
            previouslyPurchasedCommunityTokens = previouslyPurchasedCommunityTokens,
            onCommunityTokenScanned = onCommunityTokenScanned,
            previewWalletBalanceUsd = previewWallet.availableUsd,
            previewHoldingUsd = (previewHoldings + listOfNotNull(legacySpcxxHolding)).fold(BigDecimal.ZERO) { sum, it -> sum + it.valueUsd },
            visibleDevnetSol = activity.devnetActivity?.balanceSol,
            accountNotice = null,
            buyNotice = buyNotice,
            application = application,
            spxtrCommunityVisible = spxtrCommunityVisible,
            onLogout = onLogout,
        )()
        // The dock shows only on root tabs, aligned to the bottom above the navigation bar; any
        // other route covers the screen without it.
        if (route is VisualRoute.Root) {
            // The selection action is remembered per model, so it is built again only when the
            // model changes.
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
 * The screen of one route, drawn on the route background, with the values ElevenAppRouteContent
 * hands it. A root tab shows the header the root tabs share, whose avatar opens the account center;
 * a route whose screen is not in the build shows the background alone.
 */
@Composable
internal fun RouteScreenContent(
    targetRoute: VisualRoute,
    routeBackground: Color,
    previewSpendableSol: BigDecimal,
    previewSpendableUsdc: BigDecimal,
    previewSolPriceUsd: BigDecimal,
    communityBuyVisible: MutableState<Boolean>,
    communityBuyError: MutableState<String?>,
    authenticatedUserId: String?,
    communityBuyInProgress: MutableState<Boolean>,
    communityMintValidation: MutableState<CommunityTokenMintValidation?>,
    localUiFlowRevision: MutableIntState,
    launchScope: CoroutineScope,
    meteoraTokens: List<MeteoraMarketToken>,
    context: Context,
    previewSession: PreviewSessionState,
    communityUiActivity: MutableState<List<CommunityUiActivity>>,
    communityScannedPurchases: MutableState<List<CommunityScannedTokenPurchase>>,
    communityBuyNoticeId: MutableState<String?>,
    communitySellVisible: MutableState<Boolean>,
    communitySellError: MutableState<String?>,
    communitySellInProgress: MutableState<Boolean>,
    spxtrPreviewMint: String,
    tokenLaunchUi: TokenLaunchUiController,
    hasChristmasChatAccess: Boolean,
    selectedCommunityTokenMint: MutableState<String?>,
    communityChatVisible: MutableState<Boolean>,
    avatarVariant: Int,
    chatState: CommunityChatState,
    mainSolanaAddress: String?,
    chatRepository: CommunityChatRepository,
    localUiClearInProgress: MutableState<Boolean>,
    localCommunityChatMessages: MutableState<List<CommunityChatMessage>>,
    launchTokenVisible: MutableState<Boolean>,
    mainSolanaWallet: UserWallet?,
    tokenLaunchSession: TokenLaunchSessionState,
    predictionSession: PredictionSessionState,
    predictionBalanceVisible: MutableState<Boolean>,
    previewUserId: String?,
    practiceUsdcAvailable: BigDecimal,
    model: ElevenViewModel,
    purchaseActivity: CompletedPurchasesSnapshot?,
    walletActivity: WalletTransactionsSnapshot?,
    stocks: List<Stock>,
    transferHistory: List<TransferJournalRecord>,
    visibleWalletTransactions: List<WalletTransaction>,
    transferHistoryStorageHealthy: Boolean,
    transferHistoryVisible: MutableState<Boolean>,
    authenticatedUser: ElevenAuthState?,
    walletPage: MutableState<WalletPage>,
    onPrepareTransfer: suspend (TransferDraft) -> PreparedTransfer?,
    onSubmitTransfer: suspend (PreparedTransfer) -> WalletSubmission,
    onCheckTransferStatus: suspend (PreparedTransfer, WalletSubmission?) -> TransferStatusObservation,
    meteoraRoute: MeteoraRouteState,
    marketOverlay: MutableState<String?>,
    holdings: List<PrimaryStockRow>,
    previewHoldings: List<PreviewStockHolding>,
    legacySpcxxHolding: PreviewStockHolding?,
    watched: Set<StockId>,
    fixtures: FixtureStockData,
    connection: MarketConnectionState,
    meteoraWarmup: MeteoraMarketWarmup,
    portfolio: FixturePortfolio,
    walletNotice: String?,
    previewSpendableSolUsd: BigDecimal,
    purchaseState: PurchaseUiState,
    walletPortfolio: WalletPortfolioViewState?,
    verifiedWallets: List<UserWallet>,
    activity: WalletActivityState,
    meteoraLoading: Boolean,
    meteoraError: String?,
    marketQuery: MutableState<MarketQuery>,
    watchlistOnly: MutableState<Boolean>,
    pantaPredictionApi: PantaPredictionClient,
    previouslyPurchasedCommunityTokens: List<CommunityPurchasedToken>,
    onCommunityTokenScanned: (String) -> Unit,
    previewWalletBalanceUsd: BigDecimal,
    previewHoldingUsd: BigDecimal,
    visibleDevnetSol: BigDecimal?,
    accountNotice: String?,
    application: IxmeRioApplication,
    spxtrCommunityVisible: MutableState<Boolean>,
    onLogout: () -> Unit,
) {
    // A null portfolio is drawn from WalletPortfolioViewState's defaults, so the tabs that show it
    // still render.
    val portfolioView = walletPortfolio ?: WalletPortfolioViewState()
    // The wallet's USDC is the practice USDC the prediction balance adds from, and the Panta
    // header's balance; the balance is read while a tab or page shows it.
    val walletUsdc = portfolioView.usdc
    // The refresh effect is composed only on Home, Account, Predictions and the prediction balance
    // page. On any other route it leaves composition and its loop is cancelled.
    if (targetRoute in listOf(VisualRoute.Root(RootTab.Home), VisualRoute.Root(RootTab.Account), VisualRoute.Root(RootTab.Predictions), VisualRoute.PredictionBalance)) {
        val lifecycleOwner = LocalLifecycleOwner.current
        LaunchedEffect(lifecycleOwner, model) {
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { model.refreshWalletPortfolioWhileVisibleBridge() }
        }
    }
    // The community state holders the community routes share.
    val community = remember {
        CommunityRouteHolders(
            selectedCommunityTokenMint, communityChatVisible, communityBuyVisible, communitySellVisible,
            communityBuyError, communitySellError, communityMintValidation, communityScannedPurchases,
            communityBuyInProgress, communitySellInProgress, communityBuyNoticeId, communityUiActivity,
            localUiFlowRevision, spxtrCommunityVisible, launchScope,
        )
    }
    Box(Modifier.fillMaxSize().background(routeBackground)) {
        // The three exact Root tabs are matched before the general Root branch, so that branch
        // handles only the remaining tabs.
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
            // Home draws the shared header itself.
            VisualRoute.Root(RootTab.Home) -> ElevenAppHomeTabContent(
                model, portfolioView, portfolio, mainSolanaAddress, authenticatedUser, avatarVariant, transferHistory,
                authenticatedUserId, verifiedWallets, visibleWalletTransactions, purchaseActivity, previewSession,
                predictionSession, walletActivity, stocks, transferHistoryStorageHealthy, context, predictionBalanceVisible,
                previewUserId, activity, walletPage, transferHistoryVisible, localUiClearInProgress, localCommunityChatMessages,
                communityScannedPurchases, tokenLaunchUi, localUiFlowRevision, communityBuyInProgress, communityBuyVisible,
                communityBuyError, communitySellInProgress, communitySellVisible, communitySellError, communityBuyNoticeId,
                communityUiActivity, launchTokenVisible, selectedCommunityTokenMint, communityChatVisible, spxtrPreviewMint,
            )()
            // The Account tab shows the shared header, with its account-center action, above the
            // account content.
            VisualRoute.Root(RootTab.Account) -> Column(Modifier.fillMaxSize()) {
                SharedMainHeader(avatarVariant = avatarVariant, onAccount = remember(model) { RootTabsAccountCenterAction(model) })
                AccountTabContentLambda(
                    model, portfolioView, portfolio, holdings, previewHoldings, legacySpcxxHolding, previewSession,
                    previewWalletBalanceUsd, previewHoldingUsd, previewSpendableUsdc, visibleDevnetSol, accountNotice,
                    authenticatedUser, context, authenticatedUserId, mainSolanaAddress, localUiClearInProgress,
                    localCommunityChatMessages, communityScannedPurchases, tokenLaunchUi, localUiFlowRevision,
                    communityBuyInProgress, communityBuyVisible, communityBuyError, communitySellInProgress, communitySellVisible,
                    communitySellError, communityBuyNoticeId, previewUserId.orEmpty(), predictionSession, communityUiActivity,
                    launchTokenVisible, selectedCommunityTokenMint, communityChatVisible, spxtrPreviewMint,
                )()
            }
            is VisualRoute.Root -> if (targetRoute.tab == RootTab.Community && spxtrCommunityVisible.value) {
                // On the Community tab the SPXTR screen replaces both header and tab. Its back
                // action clears the flag, and the tab shows again.
                CommunityTokenDetailScreen(SPXTR) { spxtrCommunityVisible.value = false }
            } else Column(Modifier.fillMaxSize()) {
                // The search action opens the search overlay only on Markets; on other tabs it
                // does nothing.
                SharedMainHeader(
                    avatarVariant = avatarVariant,
                    onAccount = remember(model) { RootTabsAccountCenterAction(model) },
                    onSearch = { if (targetRoute.tab == RootTab.Markets) marketOverlay.value = "search" },
                )
                // Only Markets and Community have content under the header here. Any other tab
                // reaching this branch shows the header alone.
                if (targetRoute.tab == RootTab.Markets) {
                    MarketsTabComposable(
                        model, stocks, watched, connection, meteoraTokens, meteoraLoading, meteoraError,
                        meteoraRoute, marketOverlay, marketQuery, meteoraWarmup, watchlistOnly,
                    )
                } else if (targetRoute.tab == RootTab.Community) {
                    // The entry to the SPXTR screen is passed only in debug builds; other builds
                    // pass null.
                    ElevenAppCommunityContent(
                        tokenLaunchUi, launchTokenVisible, previouslyPurchasedCommunityTokens, onCommunityTokenScanned,
                        selectedCommunityTokenMint, communityChatVisible, communityBuyVisible, communitySellVisible,
                        communityBuyError, communitySellError, authenticatedUserId, mainSolanaAddress, context,
                        localUiClearInProgress, localCommunityChatMessages, communityScannedPurchases, localUiFlowRevision,
                        communityBuyInProgress, communitySellInProgress, communityBuyNoticeId, previewSession,
                        previewUserId.orEmpty(), predictionSession, communityUiActivity, spxtrPreviewMint,
                        communityMintMessage(communityMintValidation.value),
                        if (BuildConfig.DEBUG) ({ spxtrCommunityVisible.value = true }) else null,
                    )()
                }
            }
            is VisualRoute.Detail -> StockDetailRoute(model, targetRoute.stockId)
            is VisualRoute.Wallet -> WalletRoute(model, application, targetRoute.page, walletPage, transferHistoryVisible)
            // The route closes by clearing transferHistoryVisible, the same flag back clears in
            // ElevenApp.
            VisualRoute.TransferHistory -> TransferHistoryRoute(model, application, transferHistoryVisible)
            // The balance page reads the prediction session's ledger and accounted transfer. Its
            // source amount is the practice USDC that ElevenApp derives from the wallet's USDC.
            VisualRoute.PredictionBalance -> PredictionBalanceScreen(
                onBack = { predictionBalanceVisible.value = false },
                ledger = predictionSession.ledger,
                transferStatus = predictionSession.accountedTransfer,
                sourceUsdcAvailable = practiceUsdcAvailable,
                onRefresh = predictionSession::refreshAccountedTransfer,
                onSubmitTransfer = { direction, amount, requestId ->
                    predictionSession.submitLocalUsdcTransfer(direction, amount, requestId)
                },
            )
            // Back here uses the same model action as the back handler in ElevenApp, remembered
            // per model.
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
            is VisualRoute.Order -> StockOrderRoute(model, targetRoute, previewSession, previewSpendableSol, previewSpendableSolUsd)
            is VisualRoute.CommunityBuy -> CommunityBuyRoute(model, application, targetRoute.mintAddress, community, previewSession)
            is VisualRoute.CommunitySell -> CommunitySellRoute(model, targetRoute.mintAddress, community, previewSession)
            // Receives ElevenApp's launchScope, whose coroutines live as long as the app screen
            // rather than this route.
            VisualRoute.LaunchToken -> LaunchTokenRoute(
                tokenLaunchSession, launchScope, authenticatedUserId, mainSolanaWallet, launchTokenVisible,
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

/**
 * Opens a token on its detail screen. The chat, buy and sell flags are cleared, so a sub-route
 * left open for an earlier token does not come up for the new mint. Opening the same mint again
 * also returns to its detail.
 */
internal fun openCommunityToken(
    selectedCommunityTokenMint: MutableState<String?>,
    communityChatVisible: MutableState<Boolean>,
    communityBuyVisible: MutableState<Boolean>,
    communitySellVisible: MutableState<Boolean>,
    communityBuyError: MutableState<String?>,
    communitySellError: MutableState<String?>,
    mintAddress: String,
) {
    selectedCommunityTokenMint.value = mintAddress
    communityChatVisible.value = false
    communityBuyVisible.value = false
    communitySellVisible.value = false
    // Errors are cleared too, so a failed buy or sell of the earlier token shows no message on
    // this one.
    communityBuyError.value = null
    communitySellError.value = null
}

// Accessors of the app screen's state holders, for the pieces that take a holder.
internal fun getLocalUiFlowRevision(localUiFlowRevision: MutableIntState): Int = localUiFlowRevision.intValue

/**
 * A new value changes the key of previouslyPurchasedCommunityTokens in ElevenApp, which then reads
 * its store again. Writing the same value reloads nothing.
 */
internal fun setLocalUiFlowRevision(localUiFlowRevision: MutableIntState, value: Int) {
    localUiFlowRevision.intValue = value
}

internal fun getLocalUiClearInProgress(localUiClearInProgress: MutableState<Boolean>): Boolean =
    localUiClearInProgress.value

/**
 * The flag is held by ElevenApp and handed to the home, account and community content together, so
 * each sees a write made by another.
 */
internal fun setLocalUiClearInProgress(localUiClearInProgress: MutableState<Boolean>, value: Boolean) {
    localUiClearInProgress.value = value
}

internal fun setLocalCommunityChatMessages(
    localCommunityChatMessages: MutableState<List<CommunityChatMessage>>,
    value: List<CommunityChatMessage>,
) {
    // Replaces the whole list rather than appending, so callers pass the full new list.
    localCommunityChatMessages.value = value
}

internal fun getCommunityScannedPurchases(
    communityScannedPurchases: MutableState<List<CommunityScannedTokenPurchase>>,
): List<CommunityScannedTokenPurchase> = communityScannedPurchases.value

internal fun setCommunityScannedPurchases(
    communityScannedPurchases: MutableState<List<CommunityScannedTokenPurchase>>,
    value: List<CommunityScannedTokenPurchase>,
) {
    // Replaces the list held in memory only. ElevenApp overwrites it from the store on the next
    // change of user or root tab.
    communityScannedPurchases.value = value
}

internal fun setCommunityUiActivity(
    communityUiActivity: MutableState<List<CommunityUiActivity>>,
    value: List<CommunityUiActivity>,
) {
    // Like the scanned purchases, this list is read again from its store on the next change of
    // user or root tab.
    communityUiActivity.value = value
}

internal fun setCommunityBuyInProgress(communityBuyInProgress: MutableState<Boolean>, value: Boolean) {
    communityBuyInProgress.value = value
}

/**
 * With a mint selected and chat closed, true shows the buy route. With no mint selected it changes
 * nothing on screen.
 */
internal fun setCommunityBuyVisible(communityBuyVisible: MutableState<Boolean>, value: Boolean) {
    communityBuyVisible.value = value
}

internal fun setCommunityBuyError(communityBuyError: MutableState<String?>, value: String?) {
    communityBuyError.value = value
}

internal fun isCommunitySellInProgress(communitySellInProgress: MutableState<Boolean>): Boolean =
    communitySellInProgress.value

/**
 * Written by the sell flow; ElevenApp itself only starts the holder at false.
 */
internal fun setCommunitySellInProgress(communitySellInProgress: MutableState<Boolean>, value: Boolean) {
    communitySellInProgress.value = value
}

/**
 * Sell shows only while chat and buy are closed for the selected mint.
 */
internal fun setCommunitySellVisible(communitySellVisible: MutableState<Boolean>, value: Boolean) {
    communitySellVisible.value = value
}

internal fun setCommunitySellError(communitySellError: MutableState<String?>, value: String?) {
    communitySellError.value = value
}

/**
 * A non-null id is cleared by ElevenApp 4.5 seconds later, unless another id replaces it first.
 */
internal fun setCommunityBuyNoticeId(communityBuyNoticeId: MutableState<String?>, value: String?) {
    communityBuyNoticeId.value = value
}

/**
 * The launch route shows only when no stock, market token or community token route is open above
 * it.
 */
internal fun setLaunchTokenVisible(launchTokenVisible: MutableState<Boolean>, value: Boolean) {
    launchTokenVisible.value = value
}

internal fun getSelectedCommunityTokenMint(selectedCommunityTokenMint: MutableState<String?>): String? =
    selectedCommunityTokenMint.value

/**
 * Null closes the community token route. The chat, buy and sell flags then have no effect until a
 * mint is set again.
 */
internal fun setSelectedCommunityTokenMint(selectedCommunityTokenMint: MutableState<String?>, value: String?) {
    selectedCommunityTokenMint.value = value
}

/**
 * Chat outranks buy and sell for the selected mint, so true here hides either of them while it is
 * set.
 */
internal fun setCommunityChatVisible(communityChatVisible: MutableState<Boolean>, value: Boolean) {
    communityChatVisible.value = value
}

/**
 * The stocks the preview wallet bought, one holding a stock, valued at the stock's price now (at
 * the value received where it has none). Stocks not in the catalog are left out until it has them.
 */
internal fun previewStockHoldings(wallet: PreviewWalletState, stocks: List<Stock>): List<PreviewStockHolding> =
    wallet.purchases.groupBy { it.stockId }.mapNotNull { (stockId, purchases) ->
        val stock = stocks.firstOrNull { it.id.value == stockId } ?: return@mapNotNull null
        // Null received tokens count as zero, so such a buy adds nothing to the quantity but still
        // adds its spend below.
        val tokens = purchases.fold(BigDecimal.ZERO) { sum, it -> sum + (it.receivedTokens ?: BigDecimal.ZERO) }
        // With a current price the value is price times the summed tokens. Without one, it is the
        // sum of each buy's received value, or its spend where that is null. Example: buys of 1.5
        // tokens spending 30 and of null tokens spending 20, at price 25, give 1.5 tokens valued
        // 37.5.
        val value = stock.quote.price?.multiply(tokens)
            ?: purchases.fold(BigDecimal.ZERO) { sum, it -> sum + (it.receivedValueUsd ?: it.spentUsd) }
        // The last argument is the total spent over every buy of the stock, 50 in the example
        // above.
        PreviewStockHolding(stock, tokens, value, purchases.fold(BigDecimal.ZERO) { sum, it -> sum + it.spentUsd })
    }
