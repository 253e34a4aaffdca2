package com.ixmerio.app

import com.ixmerio.app.data.CommunityChatRepository

/**
 * Without a signed-in user nothing is watched.
 */
internal suspend fun CommunityChatRepository.watchCommunityChatBridge(userId: String?) = userId?.let { watch(it) }
