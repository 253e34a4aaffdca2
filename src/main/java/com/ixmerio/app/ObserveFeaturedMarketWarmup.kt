/*
 * Suspends while collecting the warmup state flow, handing every emission to
 * FeaturedMarketWarmupCollector.
 */
package com.ixmerio.app

import com.ixmerio.app.data.RobinhoodMarketWarmup

internal suspend fun observeFeaturedMarketWarmup(
    warmup: RobinhoodMarketWarmup,
    viewModel: ElevenViewModel,
) {
    warmup.state.collect(FeaturedMarketWarmupCollector(viewModel))
}
