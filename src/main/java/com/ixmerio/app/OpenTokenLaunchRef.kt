/*
 * A no-argument callback that forwards to openTokenLaunch with the captured controller and the
 * launch-token visibility holder.
 */
package com.ixmerio.app

import androidx.compose.runtime.MutableState
import com.ixmerio.app.tokenlaunch.TokenLaunchUiController

internal class OpenTokenLaunchRef(
    private val tokenLaunchUi: TokenLaunchUiController,
    private val launchTokenVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = openTokenLaunch(
        tokenLaunchUi = tokenLaunchUi,
        launchTokenVisible = launchTokenVisible,
    )
}
