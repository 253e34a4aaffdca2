/*
 * Exposes the same set of identifiers, Context, session objects, TokenLaunchUiController and
 * Compose state holders as ClearAllLocalUiFlowAction2, as a () -> Unit that can be stored or
 * passed as an ordinary callback. Construction captures everything once, and invoke does no work
 * beyond delegating to clearAllLocalUiFlow with those captured arguments. Strings such as
 * mainSolanaAddress and previewUserId keep their construction-time values. Each MutableState or
 * MutableIntState is passed as the holder itself, so the callee reads and writes the current
 * shared state that Compose observes.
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
internal class ClearAllLocalUiFlowAction3(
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
     * Every input was fixed by the constructor, so callers need no parameters at the call site,
     * and repeated calls reuse exactly the same captured objects.
     */
    override fun invoke() {
        // The order here mirrors the constructor and must match clearAllLocalUiFlow's positional
        // parameters. communityBuyError, communitySellError and communityBuyNoticeId are all
        // MutableState<String?>, so misordering them would compile without any error.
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
