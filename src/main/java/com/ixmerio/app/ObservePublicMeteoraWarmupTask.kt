/*
 * Asks the warmup to refresh if stale, once immediately and then every 60 seconds, until the
 * caller's scope is cancelled.
 */
package com.ixmerio.app

import com.ixmerio.app.data.MeteoraMarketWarmup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private class ObservePublicMeteoraWarmupTask(private val warmup: MeteoraMarketWarmup) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This check runs before any delay, so a stale list is refreshed right at start.
        warmup.requestRefreshIfStale()
        while (scope.isActive) {
            delay(60_000L)
            warmup.requestRefreshIfStale()
        }
    }
}

/**
 * Refreshes the token list whenever it has gone stale, until the caller is cancelled.
 */
internal suspend fun observeMeteoraWarmup(warmup: MeteoraMarketWarmup) =
    coroutineScope { ObservePublicMeteoraWarmupTask(warmup)(this) }
