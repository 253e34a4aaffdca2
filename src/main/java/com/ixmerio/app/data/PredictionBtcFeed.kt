package com.ixmerio.app.data

import com.ixmerio.app.BuildConfig

/**
 * Process-wide owner of the single shared BTC price feed. The [PredictionPythFeedSession] for the
 * BTC market is created lazily once per process and started or stopped with the foreground.
 */
object PredictionBtcFeed {
    /**
     * lazy is synchronized by default, so concurrent first access still builds only one session.
     */
    internal val session: PredictionPythFeedSession by lazy {
        PredictionPythFeedSession(PredictionPythClient(BuildConfig.MARKET_DATA_URL, PredictionPriceMarket.BTC))
    }

    fun startForeground() = session.startForeground()

    fun stopForeground() = session.stopForeground()
}
