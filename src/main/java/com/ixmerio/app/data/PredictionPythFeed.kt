package com.ixmerio.app.data

import com.ixmerio.app.BuildConfig

/**
 * Process-wide owner of the single shared ETH price feed, the twin of [PredictionBtcFeed]. The
 * [PredictionPythFeedSession] for the ETH market is created lazily once per process and started or
 * stopped with the foreground.
 */
object PredictionPythFeed {
    internal val session: PredictionPythFeedSession by lazy {
        PredictionPythFeedSession(PredictionPythClient(BuildConfig.MARKET_DATA_URL, PredictionPriceMarket.ETH))
    }

    fun startForeground() = session.startForeground()

    fun stopForeground() = session.stopForeground()
}
