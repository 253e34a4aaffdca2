/*
 * Applies live market events to the model through a reconnecting stream and keeps it running for
 * as long as it is collected. The ordered catalog's beginConnection runs before each stream is
 * opened, and shouldReconnect returns false for Status events.
 */
package com.ixmerio.app

import com.ixmerio.app.data.LiveMarketDataClient
import com.ixmerio.app.data.MarketStreamEvent
import com.ixmerio.core.market.recoveringMarketStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn

internal suspend fun refreshWhileVisibleLoop(model: ElevenViewModel, client: LiveMarketDataClient) {
    val externalEvents = recoveringMarketStream(
        stream = {
            model.orderedCatalog.beginConnection()
            client.stream()
        },
        handler = RefreshWhileVisibleHandler(model),
        shouldReconnect = { event -> event !is MarketStreamEvent.Status },
    )
    // flowOn moves the upstream stream and the event ordering onto Dispatchers.Default, while
    // MarketUpdateCollector runs in the caller's context.
    MapNotNullFlow(externalEvents, model)
        .flowOn(Dispatchers.Default)
        .collect(MarketUpdateCollector(model))
}
