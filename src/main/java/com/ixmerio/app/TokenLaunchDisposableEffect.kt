/*
 * Disposal hook that cancels the token launch controller when its effect leaves composition or
 * restarts on a key change.
 */
package com.ixmerio.app

import androidx.compose.runtime.DisposableEffectResult
import com.ixmerio.app.tokenlaunch.TokenLaunchUiController

internal class TokenLaunchDisposableEffect(
    private val controller: TokenLaunchUiController
) : DisposableEffectResult {
    override fun dispose() {
        controller.cancel()
    }
}
