package com.ixmerio.app

import com.ixmerio.app.data.CommunityChatRepository

/**
 * A null userId is passed to watch unchanged; this adds no null check.
 */
internal suspend fun CommunityChatRepository.watchCommunityChatBridge(userId: String?) = watch(userId)
