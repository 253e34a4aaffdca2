/*
 * Connects the community token screens to the app screen's shared Compose state and to the
 * app-wide backend services. CommunityRouteHolders carries that state, and each route looks up the
 * stored scanned purchase for its mint to fill in the name, symbol and artwork, falling back to
 * defaults when there is none. CommunityTokenScan clears the stored validation, then either opens
 * the preview mint at once or asks the backend and stores the answer, which communityMintMessage
 * turns into text. The buy and sell routes pass their confirmations to buyCommunityToken and
 * sellCommunityToken with the holders' launch scope, and buyCommunityToken accepts a non-preview
 * mint only when this stored validation is for that same mint.
 */
package com.ixmerio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixmerio.app.data.CommunityTokenMintStatus
import com.ixmerio.app.data.CommunityTokenMintValidation
import com.ixmerio.app.screens.CommunityChatScreen
import com.ixmerio.app.screens.CommunityScannedTokenPurchase
import com.ixmerio.app.screens.CommunityTokenDetailScreen
import com.ixmerio.app.screens.communityChatFeed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.platform.LocalContext
import com.ixmerio.app.screens.CommunityTokenBuyScreen
import com.ixmerio.app.screens.CommunityTokenSellScreen
import com.ixmerio.app.screens.CommunityUiActivity
import com.ixmerio.app.screens.PreviewWalletState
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

/**
 * In release builds no mint counts as the preview token, even one equal to spxtrPreviewMint, so it
 * goes through backend validation like any other mint.
 */
private fun isPreviewToken(mintAddress: String) = BuildConfig.DEBUG && mintAddress == spxtrPreviewMint

/**
 * A scanned or pasted mint, checked with the backend (mint validation) for the signed-in user: it
 * opens only when it is a community token (the debug preview token opens at once).
 */
internal class CommunityTokenScan(
    private val application: IxmeRioApplication,
    private val userId: String?,
    private val scope: CoroutineScope,
    private val communityMintValidation: MutableState<CommunityTokenMintValidation?>,
    private val open: (String) -> Unit,
) : (String) -> Unit {
    /**
     * Clearing first stops the last mint's result from showing while this one is checked, since
     * communityMintMessage returns null for a null validation.
     */
    override fun invoke(mint: String) {
        communityMintValidation.value = null
        val user = userId
        when {
            // With no user the result is set to AUTH_REQUIRED, and nothing is opened or sent to
            // the backend.
            user == null -> communityMintValidation.value = CommunityTokenMintValidation(CommunityTokenMintStatus.AUTH_REQUIRED)
            // The debug preview token is local: the backend knows no such mint.
            isPreviewToken(mint) -> open(mint)
            else -> scope.launch {
                // The result is stored whatever its status, so the tab can show why a mint did not
                // open. Only a VALID result opens the mint.
                val validation = application.communityMints.validate(user, mint)
                communityMintValidation.value = validation
                if (validation.status == CommunityTokenMintStatus.VALID) open(mint)
            }
        }
    }
}

/** What the Community tab says of the last mint checked. */
internal fun communityMintMessage(validation: CommunityTokenMintValidation?): String? = when (validation?.status) {
    // VALID and a missing validation both give null, so no message shows in either case.
    CommunityTokenMintStatus.INVALID -> "This token isn't a community token."
    CommunityTokenMintStatus.AUTH_REQUIRED -> "Sign in again to open this token."
    CommunityTokenMintStatus.UNAVAILABLE -> "Couldn't check this token. Try again."
    CommunityTokenMintStatus.VALID, null -> null
}

/** A token's detail page; its chat is the backend's live chat room. The preview token trades here. */
@Composable
internal fun CommunityTokenDetailRoute(model: ElevenViewModel, application: IxmeRioApplication, mintAddress: String, holders: CommunityRouteHolders) {
    val chat by application.communityChat.state.collectAsStateWithLifecycle()
    // Takes the first stored purchase for this mint. Without one the page shows "Creator token"
    // and the first four characters of the mint, and owned is false.
    val purchase = holders.communityScannedPurchases.value.firstOrNull { it.mintAddress == mintAddress }
    // showSell is shown only for the preview token while its held amount is above zero. A missing
    // purchase or amount counts as zero, so for example a receivedTokens of 0 hides Sell.
    val preview = isPreviewToken(mintAddress)
    // onBuy and onSell clear their own error before opening, so an old failure does not show again
    // on the sheet. actionError shows the buy error ahead of the sell error.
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
internal fun CommunityBuyRoute(
    model: ElevenViewModel,
    application: IxmeRioApplication,
    mintAddress: String,
    holders: CommunityRouteHolders,
    previewSession: PreviewSessionState,
) {
    // A null user id is passed on as it is; buyCommunityToken then returns without doing anything.
    val userId by model.sessionUserId.collectAsStateWithLifecycle()
    // The warmed Meteora token list supplies the metadata that buyCommunityToken stores with the
    // purchase.
    val meteora by application.meteoraWarmup.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val preview = isPreviewToken(mintAddress)
    val purchase = holders.communityScannedPurchases.value.firstOrNull { it.mintAddress == mintAddress }
    // For the preview mint, the preview name and symbol replace the stored purchase's. onConfirm
    // passes usd as amountUsd, asset as payAsset and paid as paidAmount, and drops the screen's
    // fourth value.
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
internal fun CommunitySellRoute(model: ElevenViewModel, mintAddress: String, holders: CommunityRouteHolders, previewSession: PreviewSessionState) {
    val userId by model.sessionUserId.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The sell screen always shows the preview token's name, symbol and artwork. The held amount
    // is zero when there is no stored purchase for this mint.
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

/**
 * The live chat: watched while it shows; a post joins the room first when the user has not joined.
 */
@Composable
internal fun CommunityChatRoute(model: ElevenViewModel, application: IxmeRioApplication, mintAddress: String, holders: CommunityRouteHolders) {
    val userId by model.sessionUserId.collectAsStateWithLifecycle()
    val repository = application.communityChat
    val chat by repository.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Keyed on the repository and the user id, so watching restarts when the user changes and
    // stops when this route leaves composition.
    LaunchedEffect(repository, userId) { repository.watchCommunityChatBridge(userId) }
    CommunityChatScreen(
        tokenName = holders.communityScannedPurchases.value.firstOrNull { it.mintAddress == mintAddress }?.name ?: "Creator token",
        symbol = mintAddress.take(4),
        artworkUri = null,
        messages = communityChatFeed(chat.messages.filterNot { it.isMine }, chat.messages.filter { it.isMine }.map {
            // The user's own messages are rebuilt as the screen's message type with the last
            // argument set to true, and the others are passed unchanged to communityChatFeed.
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
