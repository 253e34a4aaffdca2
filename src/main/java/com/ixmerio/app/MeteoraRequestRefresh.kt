/*
 * Wraps a MeteoraMarketWarmup as a plain callback that requests a refresh on each call.
 */
package com.ixmerio.app

import com.ixmerio.app.data.MeteoraMarketWarmup

internal class MeteoraRequestRefresh(
    private val warmup: MeteoraMarketWarmup,
) : () -> Unit {
    override fun invoke() {
        warmup.requestRefresh()
    }
}
