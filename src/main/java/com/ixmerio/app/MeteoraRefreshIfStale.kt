/*
 * Wraps a MeteoraMarketWarmup as a plain callback that requests a refresh only if stale.
 */
package com.ixmerio.app

import com.ixmerio.app.data.MeteoraMarketWarmup

internal class MeteoraRefreshIfStale(
    private val warmup: MeteoraMarketWarmup,
) : () -> Unit {
    override fun invoke() {
        warmup.requestRefreshIfStale()
    }
}
