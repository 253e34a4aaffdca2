package com.ixmerio.app

import android.util.Log
import com.ixmerio.app.data.LiveMarketDataClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Startup market loading.
 *
 * Persisted startup charts are restored first. The catalog is only fetched and
 * accepted when none is loaded yet or only a featured snapshot is present; the
 * default charts are then prewarmed until every non-warm target is fresh.
 */
internal suspend fun ElevenViewModel.ensureMarketWarmupBody(scope: CoroutineScope, dataClient: LiveMarketDataClient) {
    // Newest receipt first, so distinctBy keeps the most recent chart per stockId from either
    // source.
    val cachedCharts = buildList {
        addAll(restoredStartupCharts)
        startupChartCache?.read()?.let(::addAll)
    }.sortedByDescending { it.receivedAtMillis }
        .distinctBy { it.chart.stockId }

    restoredStartupCharts = cachedCharts

    if (mutableConnection.value.catalog == null || featuredSnapshotOnly) {
        val initialCatalog = dataClient.catalog()
        // Re-checked because catalog() suspends and another path may have accepted a catalog
        // meanwhile, which must not be overwritten.
        if (mutableConnection.value.catalog == null || featuredSnapshotOnly) {
            acceptCatalog(initialCatalog, allowOlder = true)
        }
    }

    restoreStartupCharts()
    val effectiveCatalog = mutableConnection.value.catalog?.instruments.orEmpty()
    // Target preparation runs off the calling dispatcher; an empty catalog yields whatever targets
    // the empty list gives.
    val preparedTargets = withContext(Dispatchers.Default) { ensureMarketWarmupTargets(effectiveCatalog) }
    chartPrewarmCatalog = effectiveCatalog
    chartPrewarmTargets = preparedTargets
    updateSubscription()
    prefetchMarketLogos(scope)
    if (BuildConfig.DEBUG) {
        val restoredCount = preparedTargets.count(::hasFreshPrewarmedChart)
        Log.i("ElevenMarketData", "Startup preload: $restoredCount/${preparedTargets.size} charts restored; ${preparedTargets.groupingBy { it.second }.eachCount()}")
    }
    // One batch runs right away, so the first wait happens only if targets are still stale.
    scope.prewarmChartBatch(this, preparedTargets)
    // Retry every 15 seconds until all non-warm targets have a fresh chart.
    while (preparedTargets.filterNot(::isApplicationWarmTarget).any { !hasFreshPrewarmedChart(it) }) {
        delay(15_000L)
        scope.prewarmChartBatch(this, preparedTargets)
    }
    if (BuildConfig.DEBUG) Log.i("ElevenMarketData", "Startup preload finished: ${preparedTargets.size}/${preparedTargets.size} default charts ready")
}
