/*
 * Wraps clearAllLocalUiFlow as a no-argument function object, so it can be passed wherever a () ->
 * Unit callback is expected. The constructor captures the signed-in user id, wallet address,
 * context, preview mint, token-launch controller, the preview and prediction sessions, and the
 * Compose state holders. Each invoke hands all of these to clearAllLocalUiFlow. The class keeps no
 * state of its own. Any change it causes goes through the shared MutableState and MutableIntState
 * objects, which the UI reads as well.
 */
package com.ixmerio.app

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.ixmerio.app.screens.CommunityChatMessage
import com.ixmerio.app.screens.CommunityScannedTokenPurchase
import com.ixmerio.app.screens.CommunityUiActivity
import com.ixmerio.app.tokenlaunch.TokenLaunchUiController

/**
 * The state holders are kept as references, not as their current values, so each call reads and
 * writes whatever they hold at call time rather than at construction.
 */
private class ClearAllLocalUi(
    private val authenticatedUserId: String,
    private val mainSolanaAddress: String,
    private val context: Context,
    private val spxtrPreviewMint: String,
    private val tokenLaunchUi: TokenLaunchUiController,
    private val previewSession: PreviewSessionState,
    private val previewUserId: String,
    private val predictionSession: PredictionSessionState,
    private val localUiClearInProgress: MutableState<Boolean>,
    private val localCommunityChatMessages: MutableState<List<CommunityChatMessage>>,
    private val communityScannedPurchases: MutableState<List<CommunityScannedTokenPurchase>>,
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
    private val communityChatVisible: MutableState<Boolean>
) : () -> Unit {
    /**
     * Each argument is passed by name, so a change to the order of clearAllLocalUiFlow's
     * parameters cannot mix up values. The expression body takes its return type from
     * clearAllLocalUiFlow, which must therefore return Unit to satisfy the invoke override.
     */
    override fun invoke() = clearAllLocalUiFlow(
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
        communityChatVisible = communityChatVisible
    )
}
