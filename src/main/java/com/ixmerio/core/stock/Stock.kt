package com.ixmerio.core.stock

import java.math.BigDecimal
import java.time.Instant

/** A listed stock token as the app shows it: its quote, reference data and charts by range. */
data class Stock(
    val id: StockId,
    val symbol: String,
    val name: String,
    val quote: StockQuote,
    val statistics: StockStatistics? = null,
    val activity: StockMarketActivity? = null,
    val charts: Map<ChartRange, List<StockPricePoint>> = emptyMap(),
    val robinhoodReference: RobinhoodStockReference? = null,
    val logo: StockLogoReference? = null,
    val deployments: List<StockDeployment> = emptyList(),
)

/** A null price, change amount or change percent is one the app does not show. */
data class StockQuote(
    val price: BigDecimal?,
    val changeAmount: BigDecimal?,
    val changePercent: BigDecimal?,
    val currencyCode: String,
    val asOf: Instant?,
)

data class StockPricePoint(
    val timestamp: Instant,
    val price: BigDecimal,
)
