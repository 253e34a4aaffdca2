/*
 * Holds Compose state for a selected Meteora token and keeps it loaded while the screen is
 * visible. rememberMeteoraRouteState reloads the chart when the token's pool or mint, the range or
 * chartRefreshNonce changes, and reloads the description when the mint changes. It runs
 * observeMeteoraRoute only while the lifecycle is at least STARTED. ObservePublicMeteoraWarmup
 * does the same for observeMeteoraWarmup, but only when isLive is true. When a key changes, its
 * effect is cancelled and restarted, so an older load never finishes writing into the state.
 */
package com.ixmerio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.ixmerio.app.data.MeteoraMarketToken
import com.ixmerio.app.data.MeteoraMarketWarmup
import com.ixmerio.app.data.MeteoraTokenFeed
import com.ixmerio.app.data.MeteoraTokenChart
import com.ixmerio.core.stock.ChartRange
import kotlinx.coroutines.CancellationException

class MeteoraRouteState {
    var visible by mutableStateOf(false)
    var filterRequestNonce by mutableStateOf(0)
    var selectedToken by mutableStateOf<MeteoraMarketToken?>(null)
    var chartRange by mutableStateOf(ChartRange.ONE_DAY)
    var chart by mutableStateOf<MeteoraTokenChart?>(null)
    var chartLoading by mutableStateOf(false)
    var chartError by mutableStateOf<String?>(null)
    var chartRefreshNonce by mutableStateOf(0)
    var description by mutableStateOf<String?>(null)
    var descriptionLoading by mutableStateOf(false)
}

@Composable
internal fun ObservePublicMeteoraWarmup(
    warmup: MeteoraMarketWarmup,
    isLive: Boolean,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner, warmup, isLive) {
        // When isLive is false the effect ends at once, and nothing observes the warmup until
        // isLive turns true again.
        if (!isLive) return@LaunchedEffect
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            observeMeteoraWarmup(warmup)
        }
    }
}

@Composable
internal fun rememberMeteoraRouteState(
    feed: MeteoraTokenFeed,
    warmup: MeteoraMarketWarmup,
): MeteoraRouteState {
    val state = remember { MeteoraRouteState() }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Bumping chartRefreshNonce forces a reload with the same token and range, because it is one
    // of the effect keys.
    LaunchedEffect(feed, state.selectedToken?.poolAddress, state.selectedToken?.mintAddress, state.chartRange, state.chartRefreshNonce) {
        val token = state.selectedToken ?: return@LaunchedEffect
        // The spinner shows only when no chart exists yet; switching from ONE_DAY to another range
        // keeps the old chart on screen until the new one arrives.
        state.chartLoading = state.chart == null
        state.chartError = null
        try {
            state.chart = feed.chartFor(token, state.chartRange)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            state.chartError = "Price history is unavailable right now"
        } finally {
            state.chartLoading = false
        }
    }
    LaunchedEffect(feed, state.selectedToken?.mintAddress) {
        val token = state.selectedToken ?: return@LaunchedEffect
        state.descriptionLoading = true
        try {
            state.description = feed.descriptionFor(token)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            state.description = null
        } finally {
            state.descriptionLoading = false
        }
    }
    LaunchedEffect(lifecycleOwner, state.selectedToken?.mintAddress) {
        if (state.selectedToken == null) return@LaunchedEffect
        // repeatOnLifecycle cancels the observer when the lifecycle drops below STARTED and starts
        // it again on return.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            observeMeteoraRoute(state, feed, warmup)
        }
    }
    return state
}
