/*
 * Outcome of one prediction, with its stake, anchor, final price and band. USD stake, payout,
 * finish time and history are optional, and the market defaults to ETH.
 */
package com.ixmerio.app.screens

import java.math.BigDecimal

data class PredictionResultData(
    val direction: PredictionDirection,
    val stake: Int,
    val stakeUsd: BigDecimal? = null,
    val anchor: Double,
    val finalPrice: Double,
    val band: Double,
    val won: Boolean,
    val finishedAtMillis: Long? = null,
    val priceHistory: List<PredictionPricePoint> = emptyList(),
    val payoutUsd: Double? = null,
    val marketSymbol: String = "ETH",
)
