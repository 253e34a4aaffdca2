package com.ixmerio.app.data

import java.math.BigDecimal

/**
 * The portfolio of a build without live market data (BuildConfig.LIVE_MARKET_DATA false): no wallet
 * is read, so its balance is unknown and the tabs show their placeholder.
 */
class FixturePortfolio {
    val balance: BigDecimal? = null
}
