/*
 * Every 30 seconds until the scope is cancelled, pokes the model's chart prewarm channel with
 * trySend, which never suspends.
 */
package com.ixmerio.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.chartPrewarmLoop(model: ElevenViewModel) {
    while (isActive) {
        delay(30_000)
        model.chartPrewarmWakeups.trySend(Unit)
    }
}
