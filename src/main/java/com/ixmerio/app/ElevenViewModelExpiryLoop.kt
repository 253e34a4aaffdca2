package com.ixmerio.app

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Expires old data every five seconds while the coroutine is active.
internal suspend fun ElevenViewModel.expireWhileActive() {
    while (currentCoroutineContext().isActive) {
        // Delay comes first, so the first expiry runs five seconds after start.
        delay(5_000L)
        expireOldData()
    }
}
