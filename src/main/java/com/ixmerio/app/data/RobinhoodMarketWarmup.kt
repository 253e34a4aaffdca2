/*
 * Keeps a featured market catalog and its one-day charts ready at startup and publishes both
 * through one state flow. start runs once. It shows the locally cached catalog, or else a bounded
 * seed, along with restored charts, and then calls refresh. refresh fetches, bounds, parses and
 * caches the live catalog, then calls refreshCharts, which fetches charts for the catalog's stocks
 * two at a time. lock guards the job handles and the attempt map.
 */
package com.ixmerio.app.data

import com.ixmerio.core.stock.ChartRange
import com.ixmerio.core.stock.StockId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

internal class RobinhoodMarketWarmup(
    private val cache: RobinhoodFeaturedCatalogCache,
    private val chartCache: StartupMarketCache,
    private val fetchCatalog: suspend () -> JSONObject,
    private val fetchChart: (suspend (StockId, ChartRange) -> LiveChart)? = null,
    private val seedCatalog: suspend () -> JSONObject? = { null },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val _state = MutableStateFlow(RobinhoodWarmState())
    val state: StateFlow<RobinhoodWarmState> = _state.asStateFlow()
    private val lock = Any()
    private var startup: Job? = null
    // Concurrent refresh callers await this same in-flight fetch rather than starting a second
    // one.
    private var request: Deferred<Boolean>? = null
    private var chartRequest: Job? = null
    // Holds the last chart attempt time for each stock. It is read and written only under lock.
    private val chartAttemptedAt = mutableMapOf<StockId, Long>()

    fun start() = synchronized(lock) {
        if (startup != null) return@synchronized
        startup = scope.launch {
            val local = cache.read()
            val seed = local ?: try {
                seedCatalog()?.let(::boundedRobinhoodFeaturedCatalog)
            } catch (error: CancellationException) {
                throw error
            } catch (ignored: Exception) {
                null
            }
            val restoredCharts = chartCache.read()
            if (seed != null) {
                // An existing catalog is kept, so a refresh that already finished is not replaced
                // by the older seed.
                _state.update { current -> if (current.catalog != null) current else current.copy(catalog = LiveMarketDataParser.catalog(seed).asCachedRobinhoodCatalog(), charts = restoredCharts, cached = true) }
            }
            refresh()
        }
    }

    suspend fun refresh(): Boolean = synchronized(lock) {
        // The lock covers only picking or creating the Deferred. The await runs after the
        // synchronized block, so callers do not hold the lock while they wait.
        request?.takeIf { it.isActive } ?: scope.async {
            _state.update { it.copy(refreshing = true) }
            try {
                val fresh = boundedRobinhoodFeaturedCatalog(fetchCatalog())
                val catalog = LiveMarketDataParser.catalog(fresh)
                // Any failure in fetching, parsing or writing leaves the previous catalog in place
                // and sets error.
                cache.write(fresh)
                _state.update { it.copy(catalog = catalog, cached = false, error = false, refreshing = false) }
                refreshCharts()
                true
            } catch (error: CancellationException) {
                throw error
            } catch (ignored: Exception) {
                _state.update { it.copy(error = true, refreshing = false) }
                false
            }
        }.also { request = it }
    }.await()

    fun refreshCharts() {
        val fetchFromServer = fetchChart ?: return
        val catalog = _state.value.catalog ?: return
        val catalogIds = catalog.instruments.map { it.stock.id }
        synchronized(lock) {
            if (chartRequest?.isActive == true) return
            chartRequest = scope.launch {
                // Allows at most two chart fetches at once. The freshness checks below run before
                // a permit is taken.
                val gate = Semaphore(2)
                catalogIds.map { id -> async {
                    // Skip stocks whose chart arrived within the last four minutes.
                    val cached = _state.value.charts.firstOrNull { it.chart.stockId == id }
                    // For example, a chart received at 1,000,000 ms with now at 1,200,000 gives a
                    // gap of 200,000, which is below 240,000, so the stock is skipped. A negative
                    // gap never skips.
                    if (cached?.let { now() - it.receivedAtMillis in 0L until 240_000L } == true) return@async
                    // Retry a stock at most once every five minutes.
                    synchronized(lock) { chartAttemptedAt[id]?.let { now() - it in 0L until 300_000L } ?: false }
                        .takeIf { it }?.let { return@async }
                    gate.withPermit {
                        // This is recorded before the fetch, so a fetch that throws or is rejected
                        // still holds off retries for five minutes.
                        synchronized(lock) { chartAttemptedAt[id] = now() }
                        try {
                            // A chart is kept only if it is ok, non-empty, in USD, on the share
                            // reference basis, and freshChartReceiptMillis gives a time. It
                            // replaces that stock's earlier entry, and stocks outside the catalog
                            // are dropped.
                            fetchFromServer(id, ChartRange.ONE_DAY)
                                .takeIf { it.status == "ok" && it.points.isNotEmpty() && it.currency == "USD" && it.basis == "underlying_share_reference" }
                                ?.let { chart -> freshChartReceiptMillis(chart, now())?.let { CachedStartupChart(chart, it) } }
                                ?.let { cached -> _state.update { current -> val charts = (current.charts.filterNot { it.chart.stockId == cached.chart.stockId } + cached).filter { it.chart.stockId in catalogIds }; current.copy(charts = charts) } }
                        } catch (error: CancellationException) {
                            throw error
                        } catch (ignored: Exception) {
                        }
                    }
                } }.awaitAll()
                // This runs once, after every stock finishes.
                chartCache.write(_state.value.charts)
            }
        }
    }

    suspend fun persistCharts(charts: List<CachedStartupChart>) {
        val allowed = _state.value.catalog?.instruments.orEmpty().map { it.stock.id }.toSet()
        // Nothing is written when the filtered list is empty, which includes the case where no
        // catalog is loaded. Otherwise at most robinhoodFeaturedSymbols.size entries are kept.
        charts.filter { it.chart.stockId in allowed && it.chart.status == "ok" && it.chart.basis == "underlying_share_reference" }
            .takeIf { it.isNotEmpty() }?.let { chartCache.write(it.take(robinhoodFeaturedSymbols.size)) }
    }
}
