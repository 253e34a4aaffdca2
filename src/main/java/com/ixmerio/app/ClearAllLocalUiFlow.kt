/*
 * Wipes a signed-in user's locally stored community chat, scanned purchases, UI activity, launch
 * previews and preview wallet session in debug builds, then resets the Compose state that mirrors
 * them. Nothing beyond the chat happens unless the chat store clears first; each later clear
 * reports its own result, and any failure yields one retry toast. A flag in localUiClearInProgress
 * stops overlapping runs and is released in finally once set. The remaining functions read and
 * write MutableState values for the market query, watchlist filter and overlay.
 */
package com.ixmerio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixmerio.app.auth.UserWallet
import com.ixmerio.app.screens.CommunityChatMessage
import com.ixmerio.app.screens.CommunityLocalChatStore
import com.ixmerio.app.screens.CommunityScannedTokenPurchase
import com.ixmerio.app.screens.CommunityScannedTokenPurchaseStore
import com.ixmerio.app.screens.CommunityTokenOrigin
import com.ixmerio.app.screens.CommunityUiActivity
import com.ixmerio.app.screens.CommunityUiActivityStore
import com.ixmerio.app.screens.LaunchTokenDraft
import com.ixmerio.app.screens.MarketQuery
import com.ixmerio.app.tokenlaunch.TokenLaunchUiController
import com.ixmerio.app.tokenlaunch.TokenLaunchUiPreviewStore
import kotlinx.coroutines.CoroutineScope

// Clearing of local community and token launch activity (the token launch starter and opener are
// in LaunchTokenRoute.kt),
// and the market, watchlist and overlay state accessors.
    internal fun clearAllLocalUiFlow(
        authenticatedUserId: String?,
        mainSolanaAddress: String?,
        context: Context,
        spxtrPreviewMint: String,
        tokenLaunchUi: TokenLaunchUiController,
        previewSession: PreviewSessionState,
        previewUserId: String?,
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
        communityChatVisible: MutableState<Boolean>
    ) {
        // Release builds return here, so no store is touched outside debug.
        if (!BuildConfig.DEBUG) {
            return
        }
        // With no user id the stores have no key, so this returns silently; a missing wallet
        // address shows a toast instead.
        val userId = authenticatedUserId ?: return
        val walletAddress = mainSolanaAddress ?: run {
            // Duration 0 is Toast.LENGTH_SHORT; the failure toasts passing 1 use LENGTH_LONG.
            Toast.makeText(context, "Wallet is still loading. Hold Tokens again shortly.", 0).show()
            return
        }
        // A second call during a clear returns without doing anything.
        if (getLocalUiClearInProgress(localUiClearInProgress)) {
            return
        }
        setLocalUiClearInProgress(localUiClearInProgress, true)
        try {
            // If the chat clear returns false, only the chat toast below shows and no other state
            // changes.
            if (CommunityLocalChatStore.clear(context, userId, walletAddress)) {
                setLocalCommunityChatMessages(localCommunityChatMessages, emptyList())
                // Mints that only exist locally; a selected one of these is closed below.
                val keysToClear = getCommunityScannedPurchases(communityScannedPurchases)
                    .mapTo(HashSet()) { it.mintAddress }
                // These keys are collected before the stores are cleared and re-read. For example,
                // purchases for mints A and B give {A, B, preview mint}.
                keysToClear.add(spxtrPreviewMint)
                // A confirmed launch's mint is not added, so a selected confirmed community stays
                // open.
                if (tokenLaunchUi.communityOrigin != CommunityTokenOrigin.CONFIRMED_LAUNCH) {
                    tokenLaunchUi.communityMint?.let { keysToClear.add(it) }
                }
                // Incrementing the revision gives observers a new value, for example 4 becomes 5.
                setLocalUiFlowRevision(localUiFlowRevision, getLocalUiFlowRevision(localUiFlowRevision) + 1)
                tokenLaunchUi.reset()
                setCommunityBuyInProgress(communityBuyInProgress, false)
                setCommunityBuyVisible(communityBuyVisible, false)
                setCommunityBuyError(communityBuyError, null)
                setCommunitySellInProgress(communitySellInProgress, false)
                setCommunitySellVisible(communitySellVisible, false)
                setCommunitySellError(communitySellError, null)
                setCommunityBuyNoticeId(communityBuyNoticeId, null)
                // Each result is stored rather than short-circuited, so every store is attempted
                // even when an earlier one fails.
                val walletCleared = previewSession.clear(context, previewUserId, predictionSession)
                val scannedCleared = CommunityScannedTokenPurchaseStore.clear(context, userId)
                val activityCleared = CommunityUiActivityStore.clear(context, userId)
                val launchPreviewCleared = TokenLaunchUiPreviewStore.removeForUser(context, userId)
                // The origin picks how the linked community token is removed; any other origin has
                // nothing to remove and counts as success.
                val communityCleared = when (tokenLaunchUi.communityOrigin) {
                    CommunityTokenOrigin.LOCAL_UI -> tokenLaunchUi.removeLocalCommunityToken()
                    CommunityTokenOrigin.CONFIRMED_LAUNCH -> tokenLaunchUi.clearLinkedCommunityToken()
                    else -> true
                }
                // The lists are re-read from the stores rather than set to empty, so they match
                // what a partly failed clear left behind.
                setCommunityScannedPurchases(communityScannedPurchases, CommunityScannedTokenPurchaseStore.read(context, userId))
                setCommunityUiActivity(communityUiActivity, CommunityUiActivityStore.read(context, userId))
                setLaunchTokenVisible(launchTokenVisible, false)
                val selectedMint = getSelectedCommunityTokenMint(selectedCommunityTokenMint)
                // The chat closes only for a mint collected above. With keys {A, B}, a selected A
                // is closed and deselected, while a selected unrelated mint stays.
                if (selectedMint != null && keysToClear.contains(selectedMint)) {
                    setCommunityChatVisible(communityChatVisible, false)
                    setSelectedCommunityTokenMint(selectedCommunityTokenMint, null)
                }
                // All five results share one toast, so the user is not told which store failed.
                if (!walletCleared || !scannedCleared || !activityCleared || !launchPreviewCleared || !communityCleared) {
                    Toast.makeText(context, "Couldn't clear all local activity. Try again.", 0).show()
                }
            } else {
                Toast.makeText(context, "Couldn't clear your chat. Hold Tokens again to retry.", 1).show()
            }
        } catch (e: Exception) {
            // An exception can leave the state partly reset; the user is asked to retry.
            Toast.makeText(context, "Couldn't clear all local activity. Hold Tokens again to retry.", 1).show()
        } finally {
            // Releasing the flag in finally lets a later attempt run even after an exception.
            setLocalUiClearInProgress(localUiClearInProgress, false)
        }
    }

    /**
     * Reads the current query; inside composition this read subscribes the caller to changes.
     */
    private fun getMarketQuery(marketQuery: MutableState<MarketQuery>): MarketQuery {
        val value = marketQuery.value
        return value
    }

    /**
     * Assigning the value notifies Compose readers of the new query.
     */
    private fun setMarketQuery(marketQuery: MutableState<MarketQuery>, value: MarketQuery) {
        marketQuery.value = value
    }

    /**
     * Reads whether the market list is limited to the watchlist.
     */
    private fun getWatchlistOnly(watchlistOnly: MutableState<Boolean>): Boolean {
        val value = watchlistOnly.value
        return value
    }

    private fun setWatchlistOnly(watchlistOnly: MutableState<Boolean>, value: Boolean) {
        watchlistOnly.value = value
    }

    /**
     * Null means no market overlay is set.
     */
    private fun getMarketOverlay(marketOverlay: MutableState<String?>): String? {
        val value = marketOverlay.value
        return value
    }

    /**
     * Passing null clears the overlay.
     */
    private fun setMarketOverlay(marketOverlay: MutableState<String?>, value: String?) {
        marketOverlay.value = value
    }
