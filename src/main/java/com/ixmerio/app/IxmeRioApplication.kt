package com.ixmerio.app

import android.app.Application
import com.ixmerio.app.data.LiveMarketDataClient
import com.ixmerio.app.data.RobinhoodFeaturedCatalogCache
import com.ixmerio.app.data.RobinhoodMarketWarmup
import com.ixmerio.app.data.StartupMarketCache

/**
 * The manifest's application: holds the app-wide parts that activities reach through
 * `application as IxmeRioApplication`.
 */
class IxmeRioApplication : Application() {
    /** The app backend's market data, at BuildConfig.MARKET_DATA_URL. */
    internal val marketData by lazy { LiveMarketDataClient() }
    internal val startupChartCache by lazy { StartupMarketCache(cacheDir) }

    /** The Featured Robinhood catalog and its one-day charts, kept warm for the whole app. */
    internal val featuredMarketWarmup by lazy {
        RobinhoodMarketWarmup(
            cache = RobinhoodFeaturedCatalogCache(cacheDir, BuildConfig.MARKET_DATA_URL),
            chartCache = startupChartCache,
            fetchCatalog = marketData::catalogJson,
            fetchChart = marketData::chart,
        )
    }
}
