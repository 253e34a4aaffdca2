/*
 * Builds the token launch UI controller for the current user and wallet. It restores any matching
 * confirmed launch, saved preview and saved community profile. Stored data is read again only when
 * the user, the wallet or the confirmed mint changes. The controller is rebuilt when any of these
 * or the confirmed launch's operationId changes. Its save and remove callbacks write to per-user
 * stores and return false when the user or wallet needed for the store key is missing.
 */
package com.ixmerio.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.ixmerio.app.tokenlaunch.ConfirmedTokenLaunchReceipt
import com.ixmerio.app.tokenlaunch.TokenLaunchCommunityProfileStore
import com.ixmerio.app.tokenlaunch.TokenLaunchUiController
import com.ixmerio.app.tokenlaunch.TokenLaunchUiPreviewStore

data class TokenLaunchSessionState(
    val ui: TokenLaunchUiController,
    val currentUserId: () -> String?
)

@Composable
internal fun rememberTokenLaunchSession(
    context: Context,
    userId: String?,
    walletAddress: String?,
    confirmedLaunches: List<ConfirmedTokenLaunchReceipt>,
): TokenLaunchSessionState {
    /**
     * currentUserId reads this updated state, so it returns the latest userId even from a
     * controller built earlier.
     */
    val currentUserId = rememberUpdatedState(userId)
    val confirmedLaunch = remember(userId, walletAddress, confirmedLaunches) {
        // Only a receipt matching both user and wallet is restored; if several match, the first
        // one is used.
        confirmedLaunches.firstOrNull { it.userId == userId && it.walletAddress == walletAddress }
    }
    val storedPreview = remember(userId, walletAddress) {
        userId
            ?.let { user -> walletAddress?.let { wallet -> TokenLaunchUiPreviewStore.read(context, user, wallet) } }
    }
    val storedProfile = remember(userId, confirmedLaunch?.mintAddress) {
        userId
            ?.let { user ->
                confirmedLaunch?.mintAddress?.let { mint -> TokenLaunchCommunityProfileStore.read(context, user, mint) }
            }
            ?.toDraft()
    }
    /**
     * userId and walletAddress are keys here, so the callbacks below never keep values from a
     * previous user or wallet.
     */
    val controller = remember(userId, walletAddress, confirmedLaunch?.operationId, storedPreview, storedProfile) {
        TokenLaunchUiController(
            restored = confirmedLaunch,
            restoredPreview = storedPreview,
            restoredConfirmedDraft = storedProfile,
            savePreview = { draft, preview ->
                userId != null && walletAddress != null &&
                    TokenLaunchUiPreviewStore.save(context, userId, walletAddress, draft, preview)
            },
            saveConfirmedDisplay = { draft, mintAddress ->
                userId != null && TokenLaunchCommunityProfileStore.save(context, userId, mintAddress, draft)
            },
            removePreview = {
                userId != null && walletAddress != null &&
                    TokenLaunchUiPreviewStore.remove(context, userId, walletAddress)
            },
        )
    }
    /**
     * The lambda reads userId at call time instead of capturing the value it had when this session
     * was created.
     */
    return TokenLaunchSessionState(controller) { currentUserId.value }
}
