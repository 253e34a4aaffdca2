package com.ixmerio.app.data

/**
 * What the market stream delivers: catalogs numbered in order within one connection, charts,
 * the stream's status ("live", "reconnecting", …) and heartbeats.
 */
sealed interface MarketStreamEvent {
    data class Catalog(val sequence: Long, val catalog: LiveCatalog) : MarketStreamEvent
    data class Chart(val chart: LiveChart) : MarketStreamEvent
    data class Status(val state: String) : MarketStreamEvent
    data object Heartbeat : MarketStreamEvent
}
