package com.ixmerio.app

import com.ixmerio.app.auth.LanviraAuthController

internal suspend fun MainActivity.watchAuthWallets(auth: LanviraAuthController) {
    // Returns at once, collecting nothing, if the intro frame has not been shown.
    if (!introFrameShown) return
    auth.state.collect { state ->
        // The user id only needs authentication; wallets also need to be ready.
        elevenModel.setWalletSession(
            state.userId.takeIf { state.authenticated },
            state.wallets.takeIf { state.authenticated && state.walletsReady }.orEmpty(),
        )
    }
}
