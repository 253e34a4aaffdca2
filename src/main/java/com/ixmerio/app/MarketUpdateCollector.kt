/*
 * Applies ordered market updates to the view model: catalogs and charts go to the model's accept
 * methods, while status and heartbeat transport events rewrite the connection state. A
 * reconnecting status sets refreshFailed and shows a recovery message. Any other transport event
 * throws.
 */
package com.ixmerio.app

import com.ixmerio.app.data.MarketStreamEvent
import kotlinx.coroutines.flow.FlowCollector

internal class MarketUpdateCollector(
    private val model: ElevenViewModel,
) : FlowCollector<OrderedMarketUpdate> {
    override suspend fun emit(value: OrderedMarketUpdate) {
            when (value) {
                is OrderedMarketUpdate.Catalog -> model.acceptCatalog(value.value)
                is OrderedMarketUpdate.Chart -> {
                    val key = value.value.stockId to value.value.range
                    // Bumps a counter for each stock and range pair before the chart is accepted,
                    // starting from 0 for a new key; the third chart for the same pair leaves it
                    // at 3.
                    model.chartGeneration[key] = (model.chartGeneration[key] ?: 0L) + 1L
                    model.acceptChart(value.value)
                }
                is OrderedMarketUpdate.Transport -> when (val event = value.value) {
                    is MarketStreamEvent.Status -> model.mutableConnection.value = model.mutableConnection.value.copy(
                        refreshFailed = event.state == "reconnecting",
                        message = if (event.state == "reconnecting") {
                            "Market source updating · automatic recovery"
                        } else {
                            // Any status other than "reconnecting" shows loading text until the
                            // catalog has entries; every status or heartbeat clears offline.
                            if (model.repository.catalog.value.isEmpty()) "Loading prices…" else "Prices updating automatically"
                        },
                        offline = false,
                    )
                    is MarketStreamEvent.Heartbeat -> model.mutableConnection.value = model.mutableConnection.value.copy(offline = false)
                    else -> error("Ordered market event escaped its reducer: $event")
                }
            }
    }
}
