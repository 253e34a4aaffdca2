package com.ixmerio.app

import android.app.Application
import com.ixmerio.app.data.MeteoraChartSnapshotCache
import com.ixmerio.app.data.MeteoraMarketSnapshotCache
import com.ixmerio.app.data.MeteoraMarketWarmup
import com.ixmerio.app.data.MeteoraTokenFeed

/**
 * The manifest's application: holds the app-wide parts that activities reach through
 * `application as IxmeRioApplication`.
 */
class IxmeRioApplication : Application() {
    /**
     * Meteora's top tokens, read from Meteora's pool API and GeckoTerminal at the addresses the system
     * properties meteora.url and geckoterminal.url give (this machine's stand-in unless set).
     */
    val meteoraFeed: MeteoraTokenFeed by lazy {
        MeteoraTokenFeed(
            endpoint = System.getProperty("meteora.url", "http://127.0.0.1:8790") +
                "/pools?page=1&page_size=100&sort_by=volume_24h:desc",
            geckoEndpoint = System.getProperty("geckoterminal.url", "http://127.0.0.1:8790/api/v2/networks/solana"),
        )
    }

    /**
     * The Meteora token list and its one-day charts, kept warm and on disk; the app root starts it.
     */
    val meteoraWarmup: MeteoraMarketWarmup by lazy {
        MeteoraMarketWarmup(
            cache = MeteoraMarketSnapshotCache(cacheDir),
            fetchTokens = meteoraFeed::topTokens,
            chartCache = MeteoraChartSnapshotCache(cacheDir),
            fetchChart = { meteoraFeed.chartFor(it) },
        )
    }
}
