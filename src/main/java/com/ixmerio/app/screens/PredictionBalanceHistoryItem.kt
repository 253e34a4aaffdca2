/*
 * A single display row of balance history: amountUsd is always non-negative, and incoming gives
 * its direction.
 */
package com.ixmerio.app.screens

import java.math.BigDecimal

data class PredictionBalanceHistoryItem(
    val id: String,
    val title: String,
    val detail: String,
    val amountUsd: BigDecimal,
    val incoming: Boolean,
    val assetAmount: BigDecimal? = null,
    val performance: Boolean = false,
)
