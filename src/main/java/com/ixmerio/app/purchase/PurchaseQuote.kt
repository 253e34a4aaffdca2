package com.ixmerio.app.purchase

import java.math.BigDecimal

data class PurchaseQuote(
    val inputAmount: BigDecimal,
    val destination: PurchaseDestination,
    val executionEnabled: Boolean,
    val executionReason: String?,
)
