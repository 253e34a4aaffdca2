/*
 * Checks whether a price chart fits an instrument's live quote, and extends it with that quote.
 * isChartBasisCompatible requires the same stock, the same currency and an equal, non-null pricing
 * basis. isChartDisplayCompatible also accepts some provider-specific basis pairs.
 * alignChartObservation works only under strict compatibility and appends the quote as a new last
 * point or replaces the last point.
 */
package com.ixmerio.app.data

import com.ixmerio.core.stock.StockPricePoint

internal fun isChartBasisCompatible(chart: LiveChart, instrument: LiveInstrument): Boolean =
    chart.stockId == instrument.stock.id
        && chart.currency == instrument.stock.quote.currencyCode
        && chart.basis != null
        && chart.basis == instrument.quoteBasis

internal fun isChartDisplayCompatible(chart: LiveChart, instrument: LiveInstrument): Boolean {
    if (chart.stockId != instrument.stock.id) return false
    // A chart whose status is not "ok" passes only when it has no points.
    if (chart.status != "ok") return chart.points.isEmpty()
    if (isChartBasisCompatible(chart, instrument)) return true
    // Fallback for basis mismatches: robinhood accepts an underlying-share USD chart for
    // token-basis USD quotes, and backed accepts either basis in USD or USDC.
    return when (instrument.provider) {
        "robinhood" -> chart.basis == "underlying_share_reference"
            && chart.currency == "USD"
            && instrument.stock.quote.currencyCode == "USD"
            && instrument.quoteBasis in setOf(
                "provider_indicative_token", "onchain_token_market",
            )
        "backed" -> chart.basis in setOf(
                "onchain_token_market", "underlying_share_reference",
            )
            && instrument.quoteBasis in setOf(
                "onchain_token_market", "underlying_share_reference",
            )
            && chart.currency in setOf("USD", "USDC")
            && instrument.stock.quote.currencyCode in setOf("USD", "USDC")
        else -> false
    }
}

internal fun alignChartObservation(
    chart: LiveChart,
    instrument: LiveInstrument,
): LiveChart {
    if (!isChartBasisCompatible(chart, instrument)
        || chart.status != "ok"
        || chart.points.isEmpty()
    ) return chart
    val currentPrice = instrument.stock.quote.price ?: return chart
    // Quote time falls back to quoteReceivedAt; with neither present, the chart stays unchanged.
    val currentAt = instrument.stock.quote.asOf ?: instrument.quoteReceivedAt ?: return chart
    val lastPoint = chart.points.last()
    // Append a newer live print, or replace the last point when the quote
    // has the same timestamp but a different price.
    if (currentAt < lastPoint.timestamp
        || (currentAt == lastPoint.timestamp && currentPrice == lastPoint.price)
    ) return chart
    val current = StockPricePoint(
        timestamp = currentAt,
        price = currentPrice,
    )
    val points = buildList {
        addAll(
            if (currentAt == lastPoint.timestamp) {
                chart.points.dropLast(1)
            } else chart.points,
        )
        add(current)
    }.takeLast(5000)
    return chart.copy(points = points)
}
