/*
 * Keeps a list of market tokens and their price charts in one observable state, seeding it from
 * disk caches and then refreshing it over the network. start reads the stored snapshot and charts,
 * merges them into the state, then triggers chart and token refreshes. refresh shares one
 * in-flight fetch among callers, writes the result back to the cache and drops charts of tokens no
 * longer listed. Charts are fetched for the first MAX_CHARTS tokens in rounds, two requests at a
 * time, keyed by pool and mint address, and one lock guards the task fields and the start flag.
 */
package com.ixmerio.app.data

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Without fetchChart no chart is ever fetched, and without chartCache charts live only in memory;
 * now is injected so every age check uses the same clock.
 */
class MeteoraMarketWarmup(
    private val cache: MeteoraMarketSnapshotCache,
    private val fetchTokens: suspend () -> List<MeteoraMarketToken>,
    private val chartCache: MeteoraChartSnapshotCache? = null,
    private val fetchChart: (suspend (MeteoraMarketToken) -> MeteoraTokenChart)? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val mutableState = MutableStateFlow(MeteoraWarmState())
    val state: StateFlow<MeteoraWarmState> = mutableState.asStateFlow()

    private val lock = Any()
    private var started = false
    /**
     * Holds the last token fetch so overlapping refresh calls can await it instead of starting
     * another.
     */
    private var refreshTask: Deferred<Boolean>? = null
    private var chartTask: Job? = null
    /**
     * Keys the running chartTask is working on, compared in refreshCharts to decide whether to
     * restart it.
     */
    private var chartTargets = emptySet<String>()
    /**
     * Keys of on-screen chart fetches in flight, read and written only under lock.
     */
    private val visibleChartFetches = mutableSetOf<String>()

    fun start() {
        synchronized(lock) {
            // Later calls return at once, so disk loading and the first refresh happen once per
            // instance.
            if (started) return
            started = true
            mutableState.update { it.copy(loading = true) }
            scope.launch {
                val cached = cache.read()
                val diskCharts = chartCache?.read().orEmpty()
                mutableState.update { current ->
                    val next = if (cached != null && current.loadedAtMillis < cached.loadedAtMillis) {
                        current.copy(tokens = cached.tokens, loadedAtMillis = cached.loadedAtMillis)
                    } else {
                        current
                    }
                    // Newest chart per key survives: a disk chart received at 100 and an in-memory
                    // one at 200 for the same key sort as 200, 100, and distinctBy keeps 200.
                    val merged = (diskCharts + next.charts)
                        .sortedByDescending { it.receivedAtMillis }
                        .distinctBy(::chartKey)
                        .take(MAX_CHARTS)
                    next.copy(charts = merged)
                }
                // Charts for the cached tokens start loading while the token fetch is still
                // running.
                refreshCharts()
                refresh()
            }
        }
    }

    fun requestRefresh() {
        scope.launch { refresh() }
    }

    fun requestRefreshIfStale() {
        val current = state.value
        // A refresh already in progress is left to finish.
        if (current.loading) return

        // Fresh means an age in [0, 60000): loaded at 1000 and checked at 61000 gives 60000, which
        // is stale; a negative age from a clock set back also counts as stale.
        val isFresh = current.loadedAtMillis != 0L &&
            now() - current.loadedAtMillis in 0L until REFRESH_INTERVAL_MILLIS
        if (!isFresh) requestRefresh()
    }

    suspend fun refresh(): Boolean {
        val task = synchronized(lock) {
            // An active task is reused, so concurrent callers all get the same Boolean.
            refreshTask?.takeIf { it.isActive }
                ?: scope.async {
                    mutableState.update { it.copy(loading = true, error = null) }
                    try {
                        val tokens = fetchTokens()
                        // An empty list is treated as a failure, leaving the previous tokens and
                        // cache in place.
                        if (tokens.isEmpty()) throw IOException("No token pools were returned.")
                        val loadedAt = now()
                        val activeKeys = tokens.map(::chartKey).toSet()
                        // Charts whose pool and mint pair is no longer listed are dropped with the
                        // new list.
                        mutableState.update { current ->
                            current.copy(
                                tokens = tokens,
                                charts = current.charts.filter { chartKey(it) in activeKeys },
                                error = null,
                                loadedAtMillis = loadedAt,
                            )
                        }
                        cache.write(tokens, loadedAt)
                        refreshCharts()
                        true
                    } catch (cause: CancellationException) {
                        // Cancellation is rethrown so it ends the task rather than being reported
                        // as a failed fetch.
                        throw cause
                    } catch (_: Exception) {
                        // An error is shown only when there are no tokens at all; a failed refresh
                        // over an existing list stays silent.
                        mutableState.update { current ->
                            current.copy(
                                error = if (current.tokens.isEmpty()) "Tokens are unavailable right now" else null,
                            )
                        }
                        false
                    } finally {
                        // Runs on success, failure and cancellation alike, so loading never stays
                        // stuck on.
                        mutableState.update { it.copy(loading = false) }
                    }
                }.also { refreshTask = it }
        }
        // If the shared task was cancelled, every awaiting caller gets the cancellation.
        return task.await()
    }

    fun updateToken(token: MeteoraMarketToken) {
        mutableState.update { current ->
            current.copy(
                tokens = current.tokens.map {
                    // Matches by mint address only and leaves charts untouched; a token not in the
                    // list changes nothing.
                    if (it.mintAddress == token.mintAddress) token else it
                },
            )
        }
    }

    fun cachedChartFor(token: MeteoraMarketToken): MeteoraTokenChart? {
        // Charts up to ten minutes old are returned here, though refetching treats them as stale
        // after 30 seconds.
        val cached = state.value.charts.firstOrNull {
            chartKey(it) == chartKey(token) &&
                now() - it.receivedAtMillis in 0L until CHART_MAX_AGE_MILLIS
        }
        return cached?.chart
    }

    /**
     * Fetches again the chart of a listed token that is on screen, once its kept chart is older
     * than the chart refresh interval; one fetch per token runs at a time.
     */
    fun refreshVisibleChart(token: MeteoraMarketToken) {
        val fetch = fetchChart ?: return
        val key = chartKey(token)
        val fresh = state.value.charts.any {
            chartKey(it) == key && now() - it.receivedAtMillis in 0L until CHART_REFRESH_MILLIS
        }
        if (fresh) return
        // add returns false when this key is already being fetched, so that call does nothing.
        synchronized(lock) { if (!visibleChartFetches.add(key)) return }
        scope.launch {
            try {
                val chart = fetch(token)
                if (chart.points.isEmpty()) return@launch
                val cachedChart = CachedMeteoraChart(token.poolAddress, token.mintAddress, chart, now())
                mutableState.update { current ->
                    // Kept only while the token is still listed, as the warmup's own charts are.
                    if (current.tokens.none { chartKey(it) == key }) return@update current
                    // Any older entry for the key is removed before the new chart is appended.
                    current.copy(charts = (current.charts.filterNot { chartKey(it) == key } + cachedChart).take(MAX_CHARTS))
                }
                // The whole chart list is written, not just the new entry.
                chartCache?.write(state.value.charts)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // The kept chart stays; the next visit tries again.
            } finally {
                // Frees the key on every outcome so a later visit can fetch again.
                synchronized(lock) { visibleChartFetches.remove(key) }
            }
        }
    }

    private fun refreshCharts() {
        val fetch = fetchChart ?: return
        val tokens = state.value.tokens.take(MAX_CHARTS)
        if (tokens.isEmpty()) return
        val targetKeys = tokens.map(::chartKey).toSet()
        synchronized(lock) {
            // The same targets still loading means nothing to do; different targets cancel the old
            // job before starting a new one.
            if (chartTask?.isActive == true && chartTargets == targetKeys) return
            chartTask?.cancel()
            chartTargets = targetKeys
            chartTask = scope.launch {
                // Stale tokens are recomputed each round, so only charts still missing or older
                // than 30 seconds are fetched again.
                repeat(CHART_ATTEMPT_ROUNDS) { attempt ->
                    val staleTokens = tokens.filter { token ->
                        state.value.charts.none { cached ->
                            chartKey(cached) == chartKey(token) &&
                                now() - cached.receivedAtMillis in 0L until CHART_REFRESH_MILLIS
                        }
                    }
                    if (staleTokens.isEmpty()) return@launch

                    // At most two chart requests run at once.
                    val semaphore = Semaphore(2)
                    // These async children belong to chartTask, so cancelling it cancels the
                    // fetches too.
                    staleTokens.map { token ->
                        async {
                            semaphore.withPermit {
                                try {
                                    val chart = fetch(token)
                                    if (chart.points.isNotEmpty()) {
                                        val cachedChart = CachedMeteoraChart(
                                            poolAddress = token.poolAddress,
                                            mintAddress = token.mintAddress,
                                            chart = chart,
                                            receivedAtMillis = now(),
                                        )
                                        mutableState.update { current ->
                                            val activeKeys = current.tokens.map(::chartKey).toSet()
                                            // A chart whose token was delisted during the fetch is
                                            // discarded.
                                            if (chartKey(cachedChart) !in activeKeys) return@update current
                                            val charts = (current.charts.filterNot {
                                                chartKey(it) == chartKey(cachedChart)
                                            } + cachedChart)
                                                .filter { chartKey(it) in activeKeys }
                                                .take(MAX_CHARTS)
                                            current.copy(charts = charts)
                                        }
                                    }
                                } catch (cause: CancellationException) {
                                    throw cause
                                } catch (_: Exception) {
                                    // Skip this chart; a later round may retry it.
                                }
                            }
                        }
                    }.awaitAll()
                    // An empty list is never written, so a round with no charts cannot wipe the
                    // disk cache.
                    state.value.charts.takeIf { it.isNotEmpty() }?.let { chartCache?.write(it) }
                    // Stops after the last round, or once every target has a chart under ten
                    // minutes old; otherwise waits 65 seconds before the next round.
                    if (attempt == CHART_ATTEMPT_ROUNDS - 1 || tokens.all { cachedChartFor(it) != null }) return@launch
                    delay(CHART_RETRY_MILLIS)
                }
            }
        }
    }

    /**
     * Gives keys such as "pool:mint", so one mint listed in two pools keeps two charts.
     */
    private fun chartKey(token: MeteoraMarketToken) = "${token.poolAddress}:${token.mintAddress}"
    private fun chartKey(chart: CachedMeteoraChart) = "${chart.poolAddress}:${chart.mintAddress}"

    private companion object {
        /**
         * Minimum gap before requestRefreshIfStale fetches tokens again.
         */
        const val REFRESH_INTERVAL_MILLIS = 60_000L
        const val CHART_REFRESH_MILLIS = 30_000L
        const val CHART_MAX_AGE_MILLIS = 10 * 60_000L
        const val CHART_RETRY_MILLIS = 65_000L
        const val CHART_ATTEMPT_ROUNDS = 3
        /**
         * Caps both the charts kept and the tokens whose charts are fetched.
         */
        private const val MAX_CHARTS = 20
    }
}
