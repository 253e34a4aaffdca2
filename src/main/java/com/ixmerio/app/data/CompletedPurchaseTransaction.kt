package com.ixmerio.app.data

import java.math.BigDecimal

/**
 * A stock purchase or sale the backend has settled.
 */
data class CompletedPurchaseTransaction(
    val purchaseId: String,
    val stockId: String,
    val side: CompletedPurchaseSide,
    val tokenAmount: BigDecimal,
    val amountUsd: BigDecimal,
    val usdBasis: PurchaseUsdBasis,
    val transactionId: String?,
    val completedAtEpochMillis: Long,
)
