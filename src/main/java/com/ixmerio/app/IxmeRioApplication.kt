package com.ixmerio.app

import android.app.Application
import com.ixmerio.app.auth.LanviraAuthController
import com.ixmerio.app.data.MeteoraChartSnapshotCache
import com.ixmerio.app.data.MeteoraMarketSnapshotCache
import com.ixmerio.app.data.MeteoraMarketWarmup
import com.ixmerio.app.data.MeteoraTokenFeed
import com.ixmerio.app.data.LiveMarketDataClient
import com.ixmerio.app.data.RobinhoodFeaturedCatalogCache
import com.ixmerio.app.data.RobinhoodMarketWarmup
import com.ixmerio.app.data.StartupMarketCache
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.sdk.Lanvira
import io.lanvira.sdk.LanviraConfig
import io.lanvira.sdk.LanviraImpl
import com.ixmerio.app.data.CommunityChatClient
import com.ixmerio.app.data.CommunityChatRepository
import com.ixmerio.app.data.CommunityTokenMintAccessTokenProvider
import com.ixmerio.app.data.CommunityTokenMintValidator
import com.ixmerio.app.wallet.TransferAccessTokenProvider
import com.ixmerio.app.wallet.WalletTransferBackend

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
     * The app's sign-in over [lanvira]: its state, sign-in, session restore, logout and the user's
     * wallets. Unconfigured when the SDK cannot be set up.
     */
    internal val auth: LanviraAuthController by lazy { LanviraAuthController(runCatching { lanvira }.getOrNull()) }

    /**
     * The signed-in user's access tokens for the app backend, from the sign-in controller: none
     * for a user who is not the one signed in, and the backend calls that need one fail as signed out.
     */
    @Volatile
    var accessTokens: TransferAccessTokenProvider = TransferAccessTokenProvider { userId -> auth.freshPurchaseAccessToken(userId) }

    val transfers: WalletTransferBackend? by lazy {
        WalletTransferBackend(BuildConfig.MARKET_DATA_URL, { userId -> accessTokens.freshToken(userId) }, allowLoopbackHttp = true)
    }

    /** The community chat of the signed-in user, polled while a chat is open. */
    internal val communityChat: CommunityChatRepository by lazy {
        CommunityChatRepository(
            CommunityChatClient(BuildConfig.MARKET_DATA_URL, { userId -> accessTokens.freshToken(userId) }, allowLoopbackHttp = true),
        )
    }

    /** Checks that a scanned mint is a community token before it opens. */
    internal val communityMints: CommunityTokenMintValidator by lazy {
        CommunityTokenMintValidator(
            BuildConfig.MARKET_DATA_URL,
            object : CommunityTokenMintAccessTokenProvider {
                override suspend fun freshToken(expectedUserId: String) = accessTokens.freshToken(expectedUserId)
            },
            allowLoopbackHttp = true,
        )
    }
}
