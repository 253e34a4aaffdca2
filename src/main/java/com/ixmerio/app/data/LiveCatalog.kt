package com.ixmerio.app.data

import java.time.Instant

/** One catalog from the market data service: its instruments, each provider's status and when it was received. */
data class LiveCatalog(
    val instruments: List<LiveInstrument>,
    val providers: List<MarketProviderStatus>,
    val receivedAt: Instant,
)

/** A provider's state as the catalog reports it: "ok", "stale" or another status, with its message. */
data class MarketProviderStatus(
    val id: String,
    val status: String,
    val message: String?,
)
