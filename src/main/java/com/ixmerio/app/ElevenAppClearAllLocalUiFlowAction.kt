/*
 * Builds a no-argument callback that runs clearAllLocalUiFlow with every value handed to this
 * builder, each time it is invoked. Building the callback does no work; the clear happens only
 * when the callback is called.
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
 * Plain values such as the user id, wallet address, preview mint and preview user id are fixed as
 * they were when the callback was built. A later sign-in or wallet change therefore does not reach
 * an older callback. The MutableState and MutableIntState holders are captured by reference, so
 * the clear reads and writes their current contents. appendEleven555LocalChatMessage refuses to
 * append while its localUiClearInProgress is true, so passing it the same holder links the two.
 */
internal fun clearAllLocalUiFlowActionBridge(
    authenticatedUserId: String?,
    mainSolanaAddress: String?,
    context: Context,
    spxtrPreviewMint: String,
    tokenLaunchUi: TokenLaunchUiController,
    previewSession: PreviewSessionState,
    previewUserId: String,
    predictionSession: PredictionSessionState,
    localUiClearInProgress: MutableState<Boolean>,
    localCommunityChatMessages: MutableState<List<CommunityChatMessage>>,
    communityScannedPurchases: MutableState<List<CommunityScannedTokenPurchase>>,
    localUiFlowRevision: MutableIntState,
    communityBuyInProgress: MutableState<Boolean>,
    communityBuyVisible: MutableState<Boolean>,
    communityBuyError: MutableState<String?>,
    communitySellInProgress: MutableState<Boolean>,
    communitySellVisible: MutableState<Boolean>,
    communitySellError: MutableState<String?>,
    communityBuyNoticeId: MutableState<String?>,
    communityUiActivity: MutableState<List<CommunityUiActivity>>,
    launchTokenVisible: MutableState<Boolean>,
    selectedCommunityTokenMint: MutableState<String?>,
    communityChatVisible: MutableState<Boolean>,
): () -> Unit =
    {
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
