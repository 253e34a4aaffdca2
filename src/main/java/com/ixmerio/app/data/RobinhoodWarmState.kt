package com.ixmerio.app.data

/**
 * The Featured Robinhood tickers, in the order the Featured catalog lists them. Their company
 * logos ship with the app (ui.StockArtworkCache).
 */
internal val robinhoodFeaturedSymbols: List<String> = listOf(
    "MSFT", "AVGO", "TSLA", "GOOGL", "META", "NFLX", "AAPL", "NVDA", "AMZN", "LLY",
    "COIN", "AMD", "PLTR", "ORCL", "ADBE", "CRM", "INTC", "COST", "TSM", "CSCO",
)

/**
 * What the Featured warmup holds: the Featured catalog (from disk, the seed or the network), the
 * one-day charts it fetched, whether the catalog came from cache, whether the last refresh failed
 * and whether a refresh is running.
 */
data class RobinhoodWarmState(
    val catalog: LiveCatalog? = null,
    val charts: List<CachedStartupChart> = emptyList(),
    val cached: Boolean = false,
    val error: Boolean = false,
    val refreshing: Boolean = false,
)

/** A chart kept across starts, with the wall-clock time it was received. */
data class CachedStartupChart(
    val chart: LiveChart,
    val receivedAtMillis: Long,
)

/**
 * A catalog read back from cache: its Robinhood provider is marked "stale", since none of its
 * quotes were delivered in this run.
 */
internal fun LiveCatalog.asCachedRobinhoodCatalog(): LiveCatalog = copy(
    providers = providers.map { if (it.id == "robinhood") it.copy(status = "stale") else it },
)
