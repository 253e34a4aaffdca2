/*
 * Wraps a call to clearAllLocalUiFlow in a function object of type () -> Unit, so any code that
 * takes a plain no-argument callback can start that call. The constructor captures plain values
 * (user ids, the Solana address, the preview mint, a Context, the session and token-launch
 * objects) together with Compose state holders. invoke then passes every one of them on to
 * clearAllLocalUiFlow. The plain values stay as they were when the object was built. The state
 * holders are shared references, so writes made through them reach every composable that reads the
 * same holders.
 */
package com.ixmerio.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixmerio.app.screens.CommunityChatMessage
import com.ixmerio.app.screens.CommunityScannedTokenPurchase
import com.ixmerio.app.screens.CommunityUiActivity
import com.ixmerio.app.tokenlaunch.TokenLaunchUiController

// Callback bound to the captured UI state that resets every local UI flow when invoked.
internal class ClearAllLocalUiFlowAction2(
    private val authenticatedUserId: String?,
    private val mainSolanaAddress: String,
    private val context: Context,
    private val spxtrPreviewMint: String?,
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
    private val communityChatVisible: MutableState<Boolean>,
) : () -> Unit {

    /**
     * Takes no arguments and keeps no state of its own, so each call forwards the same captured
     * objects again, and calling it twice simply repeats the whole delegation.
     */
    override fun invoke() {
        // Arguments are positional and must follow the callee's parameter order. Several
        // neighbours share a type; for example, communityBuyVisible and communitySellVisible are
        // both MutableState<Boolean>. Swapping them would still compile but would route each
        // holder into the other's parameter.
        clearAllLocalUiFlow(
            authenticatedUserId,
            mainSolanaAddress,
            context,
            spxtrPreviewMint,
            tokenLaunchUi,
            previewSession,
            previewUserId,
            predictionSession,
            localUiClearInProgress,
            localCommunityChatMessages,
            communityScannedPurchases,
            localUiFlowRevision,
            communityBuyInProgress,
            communityBuyVisible,
            communityBuyError,
            communitySellInProgress,
            communitySellVisible,
            communitySellError,
            communityBuyNoticeId,
            communityUiActivity,
            launchTokenVisible,
            selectedCommunityTokenMint,
            communityChatVisible
        )
    }
}
