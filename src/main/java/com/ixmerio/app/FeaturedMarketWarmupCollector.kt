/*
 * Applies each warmup state to the view model: it merges restored startup charts, adopts a newly
 * seen cached catalog and raises offline notices. A new catalog is merged into the full catalog
 * when one exists. Otherwise it is accepted directly only if no catalog is loaded yet or only a
 * featured snapshot is showing. Startup charts are restored after every emission, whether or not
 * the catalog changed.
 */
package com.ixmerio.app

import android.os.SystemClock
import com.ixmerio.app.data.CachedStartupChart
import com.ixmerio.app.data.RobinhoodWarmState
import com.ixmerio.app.data.robinhoodCatalogReceiptElapsed
import kotlinx.coroutines.flow.FlowCollector

internal class FeaturedMarketWarmupCollector(
    private val viewModel: ElevenViewModel,
) : FlowCollector<RobinhoodWarmState> {
    override suspend fun emit(value: RobinhoodWarmState) {
        // Keeps one chart per stockId, preferring the newest receivedAtMillis. An incoming chart therefore
        // replaces an older restored one for the same stock.
        viewModel.restoredStartupCharts =
            (viewModel.restoredStartupCharts + value.charts)
                .sortedByDescending { it.receivedAtMillis }
                .fold(mutableListOf<CachedStartupChart>()) { unique, chart ->
                    if (unique.none { it.chart.stockId == chart.chart.stockId }) unique += chart
                    unique
                }
        val cachedCatalog = value.catalog
        // The identity check (!==) skips a re-emitted instance, but an equal catalog that is a
        // different object still counts as new.
        if (cachedCatalog != null && cachedCatalog !== viewModel.lastFeaturedCatalog) {
            viewModel.lastFeaturedCatalog = cachedCatalog
            viewModel.featuredCatalogReceivedElapsed = robinhoodCatalogReceiptElapsed(
                snapshotAt = cachedCatalog.receivedAt,
                wallNowMillis = System.currentTimeMillis(),
                elapsedNowMillis = SystemClock.elapsedRealtime(),
            )
            val full = viewModel.lastFullCatalog
            if (full != null) {
                // The cached catalog itself is not accepted here; the full one is re-accepted with
                // mergeFeatured, after lastFeaturedCatalog has already been updated above.
                viewModel.acceptCatalog(
                    catalog = full,
                    mergeFeatured = true,
                )
            } else if (viewModel.mutableConnection.value.catalog == null || viewModel.featuredSnapshotOnly) {
                val accepted = viewModel.acceptCatalog(
                    catalog = cachedCatalog,
                    persist = true,
                    finishLoading = true,
                )
                // The offline "Updating saved prices" notice appears only when an accepted catalog
                // came from cache rather than a fresh fetch.
                if (accepted && value.cached) {
                    viewModel.mutableConnection.value = viewModel.mutableConnection.value.copy(
                        message = "Updating saved prices",
                        offline = true,
                    )
                }
                if (accepted) viewModel.expireOldData()
            }
        }
        viewModel.restoreStartupCharts()
        // An error shows the offline notice only when featured data can still be shown stale, from
        // a snapshot-only view or cached featured quote ids.
        if (value.error && (viewModel.featuredSnapshotOnly || viewModel.cachedFeaturedQuoteIds.isNotEmpty())) {
            viewModel.mutableConnection.value = viewModel.mutableConnection.value.copy(
                message = "Prices will update when connected",
                offline = true,
            )
        }
    }
}
