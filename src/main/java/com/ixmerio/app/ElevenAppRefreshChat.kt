package com.ixmerio.app

import com.ixmerio.app.data.CommunityChatRepository

/**
 * A null repository or user makes this return null without running any refresh.
 */
internal suspend fun CommunityChatRepository?.refreshCommunityChatBridge(userId: String?) =
    userId?.let { this?.refresh(it) }
