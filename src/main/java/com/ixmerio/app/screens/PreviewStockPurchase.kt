package com.ixmerio.app.screens

import java.math.BigDecimal

/** A debug preview buy waiting to settle: the USD paid for a stock and the tokens and value it receives. */
data class PreviewStockPurchase(
    val stockId: String,
    val inputUsd: BigDecimal,
    val receiveTokens: BigDecimal,
    val receiveValueUsd: BigDecimal,
    val purchaseId: String,
)
