/*
 * Packs everything clearAllLocalUiFlow needs into one object that can be passed wherever a
 * no-argument callback is expected, and calls that function each time it is invoked. Most
 * arguments are Compose state holders. They are passed as holders, so the called function reads
 * and writes the shared UI state as it stands at call time rather than values frozen at
 * construction. The plain values, such as the user id, wallet address and preview user id, are
 * fixed when the object is built, so a changed value needs a new instance.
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
 * No equals is defined, so two instances compare by identity; a caller that wants a stable
 * callback across recompositions has to keep a single instance.
 */
private class ClearAllLocalUiFlowRef(
    private val authenticatedUserId: String,
    private val mainSolanaAddress: String?,
    private val context: Context,
    private val spxtrPreviewMint: String,
    private val tokenLaunchUi: TokenLaunchUiController,
    private val previewSession: PreviewSessionState,
    private val previewUserId: String?,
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
    private val communityChatVisible: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Several names differ between the two sides: authenticatedUserId goes in as userId,
     * localUiClearInProgress as clearInProgress and localCommunityChatMessages as
     * communityChatMessages. Match arguments by parameter name, not by field name, when adding or
     * renaming fields.
     */
    override fun invoke() = clearAllLocalUiFlow(
        userId = authenticatedUserId,
        mainSolanaAddress = mainSolanaAddress,
        context = context,
        spxtrPreviewMint = spxtrPreviewMint,
        tokenLaunchUi = tokenLaunchUi,
        previewSession = previewSession,
        previewUserId = previewUserId,
        predictionSession = predictionSession,
        clearInProgress = localUiClearInProgress,
        communityChatMessages = localCommunityChatMessages,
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
