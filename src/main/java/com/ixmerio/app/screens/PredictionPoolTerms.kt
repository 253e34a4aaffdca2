/*
 * Groups a pool's anchor quote, band width, optional forecast sigma and BTC flag.
 */
package com.ixmerio.app.screens

data class PredictionPoolTerms(
    val anchorOracleQuote: PredictionOracleQuote,
    val bandUsd: Double,
    val forecastSigmaUsd: Double? = null,
    val btcMarket: Boolean = false,
)
