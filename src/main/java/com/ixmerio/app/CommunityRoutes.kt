package com.ixmerio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixmerio.app.data.CommunityTokenMintStatus
import com.ixmerio.app.data.CommunityTokenMintValidation
import com.ixmerio.app.screens.CommunityChatScreen
import com.ixmerio.app.screens.CommunityScannedTokenPurchase
import com.ixmerio.app.screens.CommunityScreen
import com.ixmerio.app.screens.CommunityTokenDetailScreen
import com.ixmerio.app.screens.communityChatFeed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.ixmerio.app.screens.CommunityBuySuccessNotice
import com.ixmerio.app.screens.CommunityScannedTokenPurchaseStore
import com.ixmerio.app.screens.CommunityTokenBuyScreen
import com.ixmerio.app.screens.CommunityTokenSellScreen
import com.ixmerio.app.screens.CommunityUiActivity
import com.ixmerio.app.screens.CommunityUiActivityStore
import com.ixmerio.app.screens.PreviewSpcxxHoldingStore
import com.ixmerio.app.screens.PreviewWalletState
import com.ixmerio.app.screens.PreviewWalletStore
import com.ixmerio.app.screens.TOKEN_LAUNCH_UI_PREVIEW_ARTWORK_URI
import com.ixmerio.app.screens.TOKEN_LAUNCH_UI_PREVIEW_NAME
import com.ixmerio.app.screens.TOKEN_LAUNCH_UI_PREVIEW_SYMBOL
import com.ixmerio.app.screens.tokenLaunchUiPreviewResult
import java.math.BigDecimal

/**
 * The state holders of the app screen that the community routes read and write (ElevenApp's).
 */
internal class CommunityRouteHolders(
    val selectedCommunityTokenMint: MutableState<String?>,
    val communityChatVisible: MutableState<Boolean>,
    val communityBuyVisible: MutableState<Boolean>,
    val communitySellVisible: MutableState<Boolean>,
    val communityBuyError: MutableState<String?>,
    val communitySellError: MutableState<String?>,
    val communityMintValidation: MutableState<CommunityTokenMintValidation?>,
    val communityScannedPurchases: MutableState<List<CommunityScannedTokenPurchase>>,
    val communityBuyInProgress: MutableState<Boolean>,
    val communitySellInProgress: MutableState<Boolean>,
    val communityBuyNoticeId: MutableState<String?>,
    val communityUiActivity: MutableState<List<CommunityUiActivity>>,
    val localUiFlowRevision: MutableIntState,
    val spxtrCommunityVisible: MutableState<Boolean>,
    val launchScope: CoroutineScope,
)

/** The debug preview token's mint (the preview launch's), traded at the fixed preview price. */
internal val spxtrPreviewMint: String get() = tokenLaunchUiPreviewResult().mintAddress

private fun isPreviewToken(mintAddress: String) = BuildConfig.DEBUG && mintAddress == spxtrPreviewMint

/** The preview wallet of [userId] as stored when a trade screen opens. */
@Composable
internal fun rememberCommunityPreviewSession(context: Context, userId: String?): PreviewSessionState = remember(userId) {
    PreviewSessionState(
        userId?.let { PreviewWalletStore.read(context, it) } ?: PreviewWalletState(),
        userId?.let { PreviewSpcxxHoldingStore.read(context, it) },
    )
}

/**
 * The Community tab: a scanned or pasted mint is checked with the backend (mint validation) for the
 * signed-in user and opens only when it is a community token (the debug preview token opens at once).
 */
@Composable
internal fun CommunityTabRoute(
    model: ElevenViewModel,
    application: IxmeRioApplication,
    holders: CommunityRouteHolders,
    tokenLaunch: TokenLaunchRouteHolders,
    onClearLocalUiFlow: () -> Unit,
) {
    val userId by model.sessionUserId.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The user's scanned tokens and community activity, as their local stores hold them.
    LaunchedEffect(userId) {
        holders.communityScannedPurchases.value = userId?.let { CommunityScannedTokenPurchaseStore.read(context, it) }.orEmpty()
        holders.communityUiActivity.value = userId?.let { CommunityUiActivityStore.read(context, it) }.orEmpty()
    }
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    val open = remember(holders) {
        OpenCommunityTokenRef(
            holders.selectedCommunityTokenMint, holders.communityChatVisible, holders.communityBuyVisible,
            holders.communitySellVisible, holders.communityBuyError, holders.communitySellError,
        )
    }
    CommunityScreen(
        // The launched (or stored preview) token shows as the user's own and opens like a scanned one.
        onLaunchToken = remember(tokenLaunch.session.ui, tokenLaunch.visible) { OpenTokenLaunchRef(tokenLaunch.session.ui, tokenLaunch.visible) },
        onDraftToken = { tokenLaunch.session.ui.communityMint?.let(open) },
        draftToken = tokenLaunch.session.ui.communityDraft,
        draftTokenMint = tokenLaunch.session.ui.communityMint,
        draftTokenOrigin = tokenLaunch.session.ui.communityOrigin,
        previouslyPurchasedTokens = emptyList(),
        scannedPurchases = holders.communityScannedPurchases.value,
        onTokenScanned = { mint ->
            val user = userId
            if (user == null) {
                message = "Sign in to open community tokens."
            } else if (isPreviewToken(mint)) {
                // The debug preview token is local: the backend knows no such mint.
                message = null
                open(mint)
            } else scope.launch {
                message = null
                val validation = application.communityMints.validate(user, mint)
                holders.communityMintValidation.value = validation
                message = when (validation.status) {
                    CommunityTokenMintStatus.VALID -> null.also { open(mint) }
                    CommunityTokenMintStatus.INVALID -> "This token isn't a community token."
                    CommunityTokenMintStatus.AUTH_REQUIRED -> "Sign in again to open this token."
                    CommunityTokenMintStatus.UNAVAILABLE -> "Couldn't check this token. Try again."
                }
            }
        },
        onOpenScannedToken = open,
        // The mint is not used: any delete request resets the whole local UI flow.
        onDeleteScannedToken = { onClearLocalUiFlow() },
        onClearAllData = onClearLocalUiFlow,
        message = message,
        onOpenLocalCommunity = if (BuildConfig.DEBUG) ({ holders.spxtrCommunityVisible.value = true }) else null,
    )
}

/** A token's detail page; its chat is the backend's live chat room. The preview token trades here. */
@Composable
internal fun CommunityTokenDetailRoute(model: ElevenViewModel, application: IxmeRioApplication, mintAddress: String, holders: CommunityRouteHolders) {
    val chat by application.communityChat.state.collectAsStateWithLifecycle()
    val purchase = holders.communityScannedPurchases.value.firstOrNull { it.mintAddress == mintAddress }
    val preview = isPreviewToken(mintAddress)
    CommunityTokenDetailScreen(
        tokenName = purchase?.name ?: "Creator token",
        symbol = purchase?.symbol ?: mintAddress.take(4),
        artworkUri = if (preview) TOKEN_LAUNCH_UI_PREVIEW_ARTWORK_URI else purchase?.imageUrl,
        owned = purchase != null,
        canPost = chat.canPost,
        chatIsLive = true,
        onClose = { holders.selectedCommunityTokenMint.value = null },
        onOpenChat = { holders.communityChatVisible.value = true },
        onBuy = { holders.communityBuyError.value = null; holders.communityBuyVisible.value = true },
        onSell = { holders.communitySellError.value = null; holders.communitySellVisible.value = true },
        showSell = preview && (purchase?.receivedTokens?.signum() ?: 0) > 0,
        allowRepeatBuy = preview,
        buyInProgress = holders.communityBuyInProgress.value,
        sellInProgress = holders.communitySellInProgress.value,
        actionError = holders.communityBuyError.value ?: holders.communitySellError.value,
        description = "Mint $mintAddress",
        localPurchase = purchase,
        showLocalTrend = preview,
    )
}

/** Buys a community token; the preview token is paid from the preview wallet at its fixed price. */
@Composable
internal fun CommunityBuyRoute(model: ElevenViewModel, application: IxmeRioApplication, mintAddress: String, holders: CommunityRouteHolders) {
    val userId by model.sessionUserId.collectAsStateWithLifecycle()
    val meteora by application.meteoraWarmup.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val previewSession = rememberCommunityPreviewSession(context, userId)
    val preview = isPreviewToken(mintAddress)
    val purchase = holders.communityScannedPurchases.value.firstOrNull { it.mintAddress == mintAddress }
    CommunityTokenBuyScreen(
        tokenName = if (preview) TOKEN_LAUNCH_UI_PREVIEW_NAME else purchase?.name ?: "Creator token",
        symbol = if (preview) TOKEN_LAUNCH_UI_PREVIEW_SYMBOL else purchase?.symbol ?: mintAddress.take(4),
        artworkUri = if (preview) TOKEN_LAUNCH_UI_PREVIEW_ARTWORK_URI else purchase?.imageUrl,
        availableSol = previewSession.wallet.availableSol,
        availableUsdc = previewSession.wallet.availableUsdc,
        solPriceUsd = PreviewWalletState.SOL_USD_RATE,
        onClose = { holders.communityBuyVisible.value = false },
        onConfirm = { paid, usd, asset, _ ->
            buyCommunityToken(
                userId, spxtrPreviewMint, holders.launchScope, holders.communityBuyInProgress, holders.communityBuyError,
                holders.communityMintValidation, holders.localUiFlowRevision, meteora.tokens, context, previewSession,
                holders.communityUiActivity, holders.communityScannedPurchases, holders.communityBuyVisible,
                holders.communityBuyNoticeId, mintAddress, usd, asset, paid,
            )
        },
        processing = holders.communityBuyInProgress.value,
        error = holders.communityBuyError.value,
    )
}

/** Sells preview tokens held back to the preview wallet, for SOL. */
@Composable
internal fun CommunitySellRoute(model: ElevenViewModel, mintAddress: String, holders: CommunityRouteHolders) {
    val userId by model.sessionUserId.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val previewSession = rememberCommunityPreviewSession(context, userId)
    val purchase = holders.communityScannedPurchases.value.firstOrNull { it.mintAddress == mintAddress }
    CommunityTokenSellScreen(
        tokenName = TOKEN_LAUNCH_UI_PREVIEW_NAME,
        symbol = TOKEN_LAUNCH_UI_PREVIEW_SYMBOL,
        artworkUri = TOKEN_LAUNCH_UI_PREVIEW_ARTWORK_URI,
        heldTokens = purchase?.receivedTokens ?: BigDecimal.ZERO,
        solPriceUsd = PreviewWalletState.SOL_USD_RATE,
        onClose = { holders.communitySellVisible.value = false },
        onConfirm = { sold, proceedsUsd ->
            sellCommunityToken(
                userId, spxtrPreviewMint, holders.launchScope, holders.communitySellInProgress,
                holders.communityScannedPurchases, holders.communitySellError, holders.localUiFlowRevision, context,
                previewSession, holders.communityUiActivity, holders.communitySellVisible, mintAddress, sold, proceedsUsd,
            )
        },
        processing = holders.communitySellInProgress.value,
        error = holders.communitySellError.value,
    )
}

/** The notice of a community buy, shown for a while at the top. */
@Composable
internal fun CommunityBuyNoticeOverlay(holders: CommunityRouteHolders, modifier: Modifier) {
    val noticeId = holders.communityBuyNoticeId.value ?: return
    LaunchedEffect(noticeId) {
        delay(4_500)
        // A newer notice set in the meantime is left showing.
        if (holders.communityBuyNoticeId.value == noticeId) holders.communityBuyNoticeId.value = null
    }
    CommunityBuySuccessNotice(launchLabel = TOKEN_LAUNCH_UI_PREVIEW_NAME, modifier = modifier)
}

/**
 * The live chat: watched while it shows; a post joins the room first when the user has not joined.
 */
@Composable
internal fun CommunityChatRoute(model: ElevenViewModel, application: IxmeRioApplication, mintAddress: String, holders: CommunityRouteHolders) {
    val userId by model.sessionUserId.collectAsStateWithLifecycle()
    val repository = application.communityChat
    val chat by repository.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    LaunchedEffect(repository, userId) { repository.watchCommunityChatBridge(userId) }
    CommunityChatScreen(
        tokenName = holders.communityScannedPurchases.value.firstOrNull { it.mintAddress == mintAddress }?.name ?: "Creator token",
        symbol = mintAddress.take(4),
        artworkUri = null,
        messages = communityChatFeed(chat.messages.filterNot { it.isMine }, chat.messages.filter { it.isMine }.map {
            com.ixmerio.app.screens.CommunityChatMessage(it.id, it.authorName, it.text, it.createdAtMillis, true)
        }),
        canPost = userId != null,
        chatReady = chat.canPost,
        onClose = { holders.communityChatVisible.value = false },
        onSend = { text -> userId?.let { repository.sendAfterJoining(it, text) } ?: false },
        loading = chat.loading,
        error = chat.error?.message,
        sending = chat.sending,
        onRetry = { scope.launch { repository.refreshCommunityChatBridge(userId) } },
    )
}
