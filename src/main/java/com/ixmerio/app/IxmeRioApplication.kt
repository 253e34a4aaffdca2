package com.ixmerio.app

import android.app.Application
import com.ixmerio.app.data.MeteoraChartSnapshotCache
import com.ixmerio.app.data.MeteoraMarketSnapshotCache
import com.ixmerio.app.data.MeteoraMarketWarmup
import com.ixmerio.app.data.MeteoraTokenFeed
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.sdk.Lanvira
import io.lanvira.sdk.LanviraConfig
import io.lanvira.sdk.LanviraImpl
import com.ixmerio.app.wallet.TransferAccessTokenProvider
import com.ixmerio.app.wallet.WalletTransferBackend

/**
 * The manifest's application: holds the app-wide parts that activities reach through
 * `application as IxmeRioApplication`.
 */
class IxmeRioApplication : Application() {
    /**
     * The app's one sign-in and wallet SDK, made on first use (on the main thread, as it asks).
     */
    val lanvira: Lanvira by lazy {
        LanviraImpl(
            this,
            LanviraConfig(
                BuildConfig.LANVIRA_APP_ID,
                BuildConfig.LANVIRA_CLIENT_ID,
                if (BuildConfig.DEBUG) LanviraLogLevel.DEBUG else LanviraLogLevel.NONE,
            ),
        )
    }

    /**
     * Meteora's top tokens, read from Meteora's pool API and GeckoTerminal at the addresses the system
     * properties meteora.url and geckoterminal.url give (this machine's stand-in, beside the market
     * data, unless set).
     */
    val meteoraFeed: MeteoraTokenFeed by lazy {
        MeteoraTokenFeed(
            endpoint = System.getProperty("meteora.url", "${BuildConfig.MARKET_DATA_URL}/meteora") +
                "/pools?page=1&page_size=100&sort_by=volume_24h:desc",
            geckoEndpoint = System.getProperty(
                "geckoterminal.url",
                "${BuildConfig.MARKET_DATA_URL}/geckoterminal/api/v2/networks/solana",
            ),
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

    /**
     * The signed-in user's access tokens for the app backend. Until the sign-in controller
     * (auth.LanviraAuthController) is joined here there is no token, and the backend calls that
     * need one fail as signed out.
     */
    @Volatile
    var accessTokens: TransferAccessTokenProvider = TransferAccessTokenProvider { null }

    val transfers: WalletTransferBackend? by lazy {
        WalletTransferBackend(BuildConfig.MARKET_DATA_URL, { userId -> accessTokens.freshToken(userId) }, allowLoopbackHttp = true)
    }
}
