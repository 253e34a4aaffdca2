/*
 * Shows the community screen and connects each of its callbacks to state holders that the caller
 * owns and passes in. The class implements the composable function type, so an instance can stand
 * wherever a composable lambda is expected. Every way of opening a token gives the mint, together
 * with the same six holders (selected mint, chat, buy and sell visibility, buy and sell errors),
 * to openCommunityToken or OpenCommunityTokenRef. Both reset callbacks give the full set of
 * holders to clearAllLocalUiFlow, either directly or through its action bridge. The token launch
 * controller supplies the draft token, its mint and its origin for display.
 */
package com.ixmerio.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixmerio.app.communitybuy.CommunityPurchasedToken
import com.ixmerio.app.screens.CommunityChatMessage
import com.ixmerio.app.screens.CommunityScannedTokenPurchase
import com.ixmerio.app.screens.CommunityScreen
import com.ixmerio.app.screens.CommunityUiActivity
import com.ixmerio.app.tokenlaunch.TokenLaunchUiController

/**
 * Holds no state of its own. Each mutable field is a reference to a holder owned by the caller, so
 * a write made in a callback here shows up wherever the caller reads that holder, and the next
 * composition reads the new value. The plain fields are fixed when the instance is built:
 * previouslyPurchasedCommunityTokens, authenticatedUserId, mainSolanaAddress, message,
 * previewUserId, spxtrPreviewMint and the optional callbacks. The screen sees a change to any of
 * them only after the caller builds a new instance. onCommunityTokenScanned and
 * onOpenLocalCommunity may be null, and a null onCommunityTokenScanned changes what a scan does.
 */
internal class ElevenAppCommunityContent(
    private val tokenLaunchUi: TokenLaunchUiController,
    private val launchTokenVisible: MutableState<Boolean>,
    private val previouslyPurchasedCommunityTokens: List<CommunityPurchasedToken>,
    private val onCommunityTokenScanned: ((String) -> Unit)?,
    private val selectedCommunityTokenMint: MutableState<String?>,
    private val communityChatVisible: MutableState<Boolean>,
    private val communityBuyVisible: MutableState<Boolean>,
    private val communitySellVisible: MutableState<Boolean>,
    private val communityBuyError: MutableState<String?>,
    private val communitySellError: MutableState<String?>,
    private val authenticatedUserId: String?,
    private val mainSolanaAddress: String?,
    private val context: Context,
    private val localUiClearInProgress: MutableState<Boolean>,
    private val localCommunityChatMessages: MutableState<List<CommunityChatMessage>>,
    private val communityScannedPurchases: MutableState<List<CommunityScannedTokenPurchase>>,
    private val localUiFlowRevision: MutableIntState,
    private val communityBuyInProgress: MutableState<Boolean>,
    private val communitySellInProgress: MutableState<Boolean>,
    private val communityBuyNoticeId: MutableState<String?>,
    private val previewSession: PreviewSessionState,
    private val previewUserId: String,
    private val predictionSession: PredictionSessionState,
    private val communityUiActivity: MutableState<List<CommunityUiActivity>>,
    private val spxtrPreviewMint: String,
    private val message: String?,
    private val onOpenLocalCommunity: (() -> Unit)?,
) : @Composable () -> Unit {
    // Reads the draft, mint and origin from tokenLaunchUi each time it composes, so the screen
    // follows the controller's current draft. Scanned purchases are passed through
    // getCommunityScannedPurchases rather than by reading the holder's value directly.
    // OpenTokenLaunchRef and OpenCommunityTokenRef are built again as new objects on every
    // composition.
    @Composable
    override fun invoke() {
                        // onDeleteScannedToken calls clearAllLocalUiFlow directly, while
                        // onClearAllData gets its callback from clearAllLocalUiFlowActionBridge. Both
                        // receive the same state holders in the same order. A new piece of local
                        // state must be added to both lists, or one of the two reset paths will
                        // leave it behind.
                        CommunityScreen(
                            onLaunchToken = OpenTokenLaunchRef(tokenLaunchUi, launchTokenVisible),
                            onDraftToken = {
                                tokenLaunchUi.communityMint?.let {
                                    // The mint is read when the draft is tapped, not when the
                                    // screen composes, because it sits inside the lambda. If
                                    // communityMint is null at that moment, let skips the call and
                                    // the tap does nothing. If it holds a mint, that mint opens
                                    // with the same six holders used by every other open path.
                                    openCommunityToken(
                                        selectedCommunityTokenMint = selectedCommunityTokenMint,
                                        communityChatVisible = communityChatVisible,
                                        communityBuyVisible = communityBuyVisible,
                                        communitySellVisible = communitySellVisible,
                                        communityBuyError = communityBuyError,
                                        communitySellError = communitySellError,
                                        mintAddress = it,
                                    )
                                }
                            },
                            draftToken = tokenLaunchUi.communityDraft,
                            draftTokenMint = tokenLaunchUi.communityMint,
                            draftTokenOrigin = tokenLaunchUi.communityOrigin,
                            previouslyPurchasedTokens = previouslyPurchasedCommunityTokens,
                            scannedPurchases = getCommunityScannedPurchases(communityScannedPurchases),
                            onTokenScanned = {
                                onCommunityTokenScanned?.invoke(it) ?: run {
                                    // The outer callback's result decides whether this branch
                                    // runs. When onCommunityTokenScanned is set, the safe call
                                    // returns Unit, which is not null, so the elvis branch is
                                    // skipped and the token is not opened here. Only when the
                                    // callback is null does the safe call yield null, and the
                                    // scanned mint is then opened locally. For example, with no
                                    // callback supplied, a scan of mint M opens M through the same
                                    // path as a draft tap.
                                    openCommunityToken(
                                        selectedCommunityTokenMint = selectedCommunityTokenMint,
                                        communityChatVisible = communityChatVisible,
                                        communityBuyVisible = communityBuyVisible,
                                        communitySellVisible = communitySellVisible,
                                        communityBuyError = communityBuyError,
                                        communitySellError = communitySellError,
                                        mintAddress = it,
                                    )
                                }
                            },
                            onOpenScannedToken = OpenCommunityTokenRef(
                                selectedCommunityTokenMint = selectedCommunityTokenMint,
                                communityChatVisible = communityChatVisible,
                                communityBuyVisible = communityBuyVisible,
                                communitySellVisible = communitySellVisible,
                                communityBuyError = communityBuyError,
                                communitySellError = communitySellError,
                            ),
                            // The mint is not used: any delete request resets the whole local UI flow.
                            onDeleteScannedToken = { tokenMint ->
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
                            },
                            onClearAllData = clearAllLocalUiFlowActionBridge(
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
                            ),
                            message = message,
                            onOpenLocalCommunity = onOpenLocalCommunity,
                        )
    }
}
