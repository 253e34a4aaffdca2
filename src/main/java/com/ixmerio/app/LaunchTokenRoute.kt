/*
 * Binds the token launch wizard to the session's TokenLaunchUiController. LaunchTokenFlow shows
 * the controller's execution state and sends back actions, which the route maps onto the
 * controller. Create and Retry both go through startTokenLaunch with the same user, wallet and
 * session arguments and differ only in the draft they pass. Edit goes straight to the controller.
 * openTokenLaunch opens the controller and then shows the route, and closing the flow hides it
 * again through the same visibility state.
 */
package com.ixmerio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixmerio.app.auth.UserWallet
import com.ixmerio.app.screens.LaunchTokenAction
import com.ixmerio.app.screens.LaunchTokenDraft
import com.ixmerio.app.screens.LaunchTokenFlow
import com.ixmerio.app.tokenlaunch.TokenLaunchUiController
import kotlinx.coroutines.CoroutineScope

/**
 * The token launch route: the wizard runs on the session's controller, which runs the debug
 * preview launch; its real submit is not connected in this build.
 */
@Composable
internal fun LaunchTokenRoute(
    tokenLaunchSession: TokenLaunchSessionState,
    launchScope: CoroutineScope,
    authenticatedUserId: String?,
    mainSolanaWallet: UserWallet?,
    launchTokenVisible: MutableState<Boolean>,
) {
    // Read once per composition, and the action handler below captures this controller rather than
    // reading the session again.
    val tokenLaunchUi = tokenLaunchSession.ui
    LaunchTokenFlow(
        executionState = tokenLaunchUi.executionState,
        onAction = { action ->
            when (action) {
                is LaunchTokenAction.Create ->
                    startTokenLaunch(tokenLaunchUi, launchScope, authenticatedUserId, mainSolanaWallet, tokenLaunchSession, action.draft)
                // Retry reuses the controller's active draft, so with no active draft the action
                // does nothing.
                LaunchTokenAction.Retry -> tokenLaunchUi.activeDraft?.let { draft ->
                    startTokenLaunch(tokenLaunchUi, launchScope, authenticatedUserId, mainSolanaWallet, tokenLaunchSession, draft)
                }
                LaunchTokenAction.Edit -> tokenLaunchUi.edit()
            }
        },
        onClose = remember(launchTokenVisible) { { setLaunchTokenVisible(launchTokenVisible, false) } },
    )
}

/**
 * Hands start both the route's authenticated user id and the session's current user id, side by
 * side.
 */
private fun startTokenLaunch(
    tokenLaunchUi: TokenLaunchUiController,
    launchScope: CoroutineScope,
    authenticatedUserId: String?,
    mainSolanaWallet: UserWallet?,
    tokenLaunchSession: TokenLaunchSessionState,
    draft: LaunchTokenDraft
) {
    // All three callbacks call error(), so any launch that reaches one of them fails with
    // IllegalStateException.
    tokenLaunchUi.start(
        launchScope,
        draft,
        authenticatedUserId,
        mainSolanaWallet,
        tokenLaunchSession.currentUserId,
        { _, _ -> error("Token launch is not connected in this build.") },
        { _ -> error("Token launch is not connected in this build.") },
        { _, _ -> error("Token launch is not connected in this build.") }
    )
}

fun openTokenLaunch(tokenLaunchUi: TokenLaunchUiController, launchTokenVisible: MutableState<Boolean>) {
    // The controller is opened first, and only then is the route made visible.
    tokenLaunchUi.open()
    setLaunchTokenVisible(launchTokenVisible, true)
}

