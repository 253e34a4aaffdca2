/*
 * Bundles a trade's estimated USD gas fee, balance label and processing flag.
 */
package com.ixmerio.app.screens

import java.math.BigDecimal

data class StockTradePreview(
    val estimatedGasFeeUsd: BigDecimal,
    val paymentBalanceLabel: String,
    val processing: Boolean
)
