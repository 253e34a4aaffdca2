package com.ixmerio.app.data

import com.ixmerio.core.stock.Stock
import java.math.BigDecimal
import java.time.Instant

/**
 * A catalog row: the stock as the app shows it, plus what the catalog says about where its quote
 * comes from (provider, quote basis and currency basis), when the quote arrived and the market
 * state.
 */
data class LiveInstrument(
    val stock: Stock,
    val provider: String,
    val quoteBasis: String?,
    val quoteReceivedAt: Instant?,
    val volume24h: BigDecimal?,
    val currencyBasis: String?,
    val marketState: String?,
    val marketStateReason: String?,
)
