/*
 * Casts each upstream value to MarketStreamEvent, so any other type throws. The model orders the
 * event, and only non-null ordered updates are passed downstream.
 */
package com.ixmerio.app

import com.ixmerio.app.data.MarketStreamEvent
import kotlinx.coroutines.flow.FlowCollector

internal class MapNotNullCollector<T>(
    private val downstream: FlowCollector<OrderedMarketUpdate>,
    private val model: ElevenViewModel,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
            value.let { source ->
                model.orderMarketEvent(source as MarketStreamEvent)?.let { downstream.emit(it) }
            }
    }
}
