/*
 * Wraps a MarketStreamEvent flow so that each collection runs upstream through
 * MapNotNullCollector. Only events the model turns into ordered updates are emitted.
 */
package com.ixmerio.app

import com.ixmerio.app.data.MarketStreamEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MapNotNullFlow(
    private val upstream: Flow<MarketStreamEvent>,
    private val model: ElevenViewModel,
) : Flow<OrderedMarketUpdate> {
    override suspend fun collect(collector: FlowCollector<OrderedMarketUpdate>) {
            upstream.collect(MapNotNullCollector(collector, model))
    }
}
