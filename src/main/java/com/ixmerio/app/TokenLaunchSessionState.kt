package com.ixmerio.app

import com.ixmerio.app.tokenlaunch.TokenLaunchUiController

data class TokenLaunchSessionState(
    val ui: TokenLaunchUiController,
    val currentUserId: () -> String?
)
