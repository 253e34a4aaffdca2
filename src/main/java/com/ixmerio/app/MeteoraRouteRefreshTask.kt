/*
 * While a token is selected, refetches it from the feed every 60 seconds. Each result is stored in
 * the route state and handed to the warmup, and then the chart refresh nonce is bumped. The call
 * suspends until the selection is cleared or the caller is cancelled.
 */
package com.ixmerio.app

import com.ixmerio.app.data.MeteoraMarketWarmup
import com.ixmerio.app.data.MeteoraTokenFeed
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private class MeteoraRouteRefreshTask(
    private val state: MeteoraRouteState,
    private val feed: MeteoraTokenFeed,
    private val warmup: MeteoraMarketWarmup
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            delay(60_000L)
            // Clearing the selection ends the loop, which returns from observeMeteoraRoute.
            val current = state.selectedToken ?: break
            try {
                feed.currentToken(current).also {
                    state.selectedToken = it
                    warmup.updateToken(it)
                }
            } catch (error: CancellationException) {
                // Rethrown so the generic catch below cannot swallow cancellation and keep
                // looping.
                throw error
            } catch (_: Exception) {
                // Keep the current token; the next refresh tries again.
            }
            // Bumped after failed fetches too, so the chart reloads every round.
            state.chartRefreshNonce += 1
        }
    }
}

/**
 * Keeps the open token current until it is closed or the caller is cancelled.
 */
internal suspend fun observeMeteoraRoute(state: MeteoraRouteState, feed: MeteoraTokenFeed, warmup: MeteoraMarketWarmup) =
    coroutineScope { MeteoraRouteRefreshTask(state, feed, warmup)(this) }
