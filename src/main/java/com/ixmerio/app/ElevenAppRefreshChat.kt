package com.ixmerio.app

import com.ixmerio.app.data.CommunityChatRepository

/**
 * A null repository makes this return null without running any refresh.
 */
internal suspend fun CommunityChatRepository?.refreshCommunityChatBridge(userId: String?) =
    this?.refresh(userId)
