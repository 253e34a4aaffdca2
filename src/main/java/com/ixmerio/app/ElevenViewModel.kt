/*
 * Prepares market stocks for display: it picks which stocks and chart ranges to prewarm, caps
 * subscription ids, and hides quotes, reference data, activity and charts once they are stale.
 * projectCatalogStock keeps recently received cached charts and realigns them through
 * alignChartObservation. It then runs the instrument through expiryCache.expire and, for cached
 * quotes, through restoreCachedRobinhoodQuote. Charts count as fresh for 300,000 ms of elapsed
 * time, measured from receipt stamps keyed by stock id and range. The expiry helpers return their
 * input instance unchanged when nothing needs hiding.
 */
package com.ixmerio.app

import com.ixmerio.app.data.LiveChart
import com.ixmerio.app.data.LiveInstrument
import com.ixmerio.app.data.alignChartObservation
import com.ixmerio.app.screens.MarketQuery
import com.ixmerio.app.screens.MarketSource
import com.ixmerio.app.screens.PrimaryStockRow
import com.ixmerio.app.screens.selectMarketRows
import com.ixmerio.core.stock.ChartRange
import com.ixmerio.core.stock.Stock
import com.ixmerio.core.stock.StockId
import com.ixmerio.core.stock.isReferenceDataFresh
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Upper bound on rows taken from each provider, and on round-robin rounds, when choosing prewarm
 * targets.
 */
private const val MARKET_PREWARM_PER_PROVIDER = 5

/**
 * Compares by position, so a reordering counts as a change; only id, symbol and name are checked,
 * so quote or chart changes alone still match.
 */
internal fun hasSameMarketListings(previous: List<LiveInstrument>, next: List<LiveInstrument>): Boolean =
    previous.size == next.size && previous.indices.all { index ->
        val earlier = previous[index].stock
        val current = next[index].stock
        earlier.id == current.id && earlier.symbol == current.symbol && earlier.name == current.name
    }

// Takes the leading rows of every provider in turn, so each provider gets warmed charts.
internal fun marketPrewarmTargets(instruments: List<LiveInstrument>): List<Pair<StockId, ChartRange>> {
    val rows = instruments.map { instrument -> PrimaryStockRow(instrument.stock) }
    // ALL is skipped so that each remaining source contributes its own leading rows.
    val segments = MarketSource.entries.filterNot { it == MarketSource.ALL }
        .map { source ->
            selectMarketRows(rows, MarketQuery(source = source), playableOnly = false)
                .take(MARKET_PREWARM_PER_PROVIDER).map { it.stock.id to ChartRange.ONE_DAY }
        }
    // Interleaves by rank, so providers A (a1..a3) and B (b1) give a1, b1, a2, a3; distinct keeps
    // the first position of a stock listed under two providers.
    return (0 until MARKET_PREWARM_PER_PROVIDER).flatMap { index ->
        segments.mapNotNull { it.getOrNull(index) }
    }.distinct()
}

/**
 * Visible ids come first, so the cap of 100 drops prewarm targets before visible stocks: 90
 * visible ids plus 20 new targets keep only 10 of those targets.
 */
internal fun marketWarmSubscriptionIds(
    visible: Set<StockId>,
    targets: List<Pair<StockId, ChartRange>>,
): Set<StockId> = (visible.asSequence() + targets.asSequence().map { it.first })
    .distinct().take(100).toSet()

internal suspend fun awaitChartPrewarmOrLoad(
    prewarm: Deferred<LiveChart>?,
    load: suspend () -> LiveChart,
): LiveChart {
    // Fails fast if the caller is already cancelled, before either awaiting or loading.
    currentCoroutineContext().ensureActive()
    // A missing or already cancelled prewarm goes straight to load.
    val usable = prewarm?.takeIf { it.isCancelled == false } ?: return load()
    return try { usable.await() } catch (cancellation: CancellationException) {
        // A CancellationException may come from the prewarm or from the caller; this rethrows only
        // when the caller itself is cancelled, otherwise it falls back to load.
        currentCoroutineContext().ensureActive()
        load()
    }
}

internal fun projectCatalogStock(
    instrument: LiveInstrument,
    previous: Stock?,
    changedBasis: Boolean,
    cachedQuote: Boolean,
    snapshotAt: Instant,
    nowElapsed: Long,
    nowWallMillis: Long,
    chartMetadata: Map<Pair<StockId, ChartRange>, LiveChart>,
    chartReceipts: Map<Pair<StockId, ChartRange>, Long>,
    expiryCache: MarketCatalogExpiryCache,
): Stock {
    val id = instrument.stock.id
    // A changed basis discards every previously cached chart.
    val cachedCharts = if (!changedBasis) previous?.charts.orEmpty() else emptyMap()
    // Charts received within the last five minutes are kept and realigned to the instrument.
    val validCachedCharts = if (cachedCharts.isEmpty()) emptyMap() else cachedCharts
        .filterKeys { range -> chartReceipts[id to range]?.let { nowElapsed - it < 300_000L } == true }
        .mapValues { (range, points) ->
            chartMetadata[id to range]?.let { chart -> alignChartObservation(chart.copy(points = points), instrument).points } ?: points
        }
    val projected = expiryCache.expire(instrument, snapshotAt)
    val restored = if (cachedQuote) {
        restoreCachedRobinhoodQuote(
            instrument.stock,
            projected,
            instrument.quoteReceivedAt,
            nowWallMillis,
        )
    } else projected
    // Charts are replaced only when some survived; otherwise the charts left by expiry are kept.
    return if (validCachedCharts.isEmpty()) restored else restored.copy(charts = validCachedCharts)
}

internal fun expireMarketStock(
    stock: Stock,
    quoteReceivedAt: Instant?,
    snapshotAt: Instant,
    elapsedMillis: Long,
    nowElapsed: Long,
    chartReceivedElapsed: Map<Pair<StockId, ChartRange>, Long>,
): Stock {
    // A chart stays visible for five minutes of elapsed time after it was received.
    fun chartFresh(range: ChartRange): Boolean =
        chartReceivedElapsed[stock.id to range]?.let { nowElapsed - it < 300_000L } == true

    val quote = stock.quote
    // A quote with no price, change amount or change percent is kept as is; otherwise all three
    // are cleared when its receipt time is not fresh.
    val visibleQuote = if (quote.price == null && quote.changeAmount == null && quote.changePercent == null ||
        isReferenceDataFresh(quoteReceivedAt, snapshotAt, elapsedMillis)
    ) quote else quote.copy(price = null, changeAmount = null, changePercent = null)
    val visibleStatistics = stock.statistics?.let { statistics ->
        val reference = statistics.reference
        // The reference counts as stale if any metric that has a value was received too long ago,
        // or if the reference's own updatedAt is not fresh.
        val staleReference = reference != null && reference.metrics.values.any { metric ->
            metric.value != null && (!isReferenceDataFresh(metric.receivedAt, snapshotAt, elapsedMillis) ||
                reference.updatedAt != null && !isReferenceDataFresh(reference.updatedAt, snapshotAt, elapsedMillis))
        }
        // requireNotNull cannot fail here, because staleReference is only true when reference is
        // non-null.
        if (staleReference) requireNotNull(reference).expire(snapshotAt, elapsedMillis).toStatistics() else statistics
    }
    val visibleActivity = stock.activity?.let { activity ->
        if (activity.volume24h != null || activity.netVolume24h != null) activity.expire(snapshotAt, elapsedMillis) else activity
    }
    // The reference is hidden whenever the visible quote has no price.
    val visibleRobinhoodReference = stock.robinhoodReference.takeIf { it != null && visibleQuote.price != null }
    // Reuses the same map when every range is fresh, so the identity check below can return the
    // original stock.
    val visibleCharts = if (stock.charts.keys.all { chartFresh(it) }) {
        stock.charts
    } else {
        stock.charts.filterKeys { chartFresh(it) }
    }
    return if (visibleQuote === stock.quote && visibleStatistics === stock.statistics &&
        visibleActivity === stock.activity && visibleCharts === stock.charts &&
        visibleRobinhoodReference === stock.robinhoodReference
    ) {
        stock
    } else stock.copy(
        quote = visibleQuote,
        statistics = visibleStatistics,
        charts = visibleCharts,
        activity = visibleActivity,
        robinhoodReference = visibleRobinhoodReference,
    )
}

// Robinhood quotes cached less than a day ago are shown again; older ones lose their price.
internal fun restoreCachedRobinhoodQuote(
    original: Stock,
    expired: Stock,
    receivedAt: Instant?,
    nowWallMillis: Long,
): Stock {
    // Stocks whose id lacks the robinhood: prefix keep the expired projection.
    if (!original.id.value.startsWith("robinhood:")) return expired
    val cacheAgeMillis = receivedAt
        ?.let { nowWallMillis - it.toEpochMilli() }
    // The age must fall in [0, 86,400,000) ms: a quote received two hours earlier is 7,200,000 ms
    // old and is restored, while a null receivedAt or a negative age is not.
    val shortLivedPrice = original.quote.price != null && cacheAgeMillis in 0 until 24 * 60 * 60 * 1000L
    if (!shortLivedPrice) {
        // If the price and reference are already gone, the same instance is returned instead of a
        // copy.
        return if (expired.quote.price == null && expired.robinhoodReference == null) expired else expired.copy(
            quote = expired.quote.copy(price = null, changeAmount = null, changePercent = null),
            robinhoodReference = null,
        )
    }
    return if (expired.quote === original.quote && expired.robinhoodReference === original.robinhoodReference) {
        expired
    } else {
        expired.copy(quote = original.quote, robinhoodReference = original.robinhoodReference)
    }
}
