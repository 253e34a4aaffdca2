package com.ixmerio.app.purchase

import java.math.BigDecimal

/** An asset the purchase can be paid with; [usdValue] is the held amount's value when known. */
data class PurchasePaymentAsset(
    val id: String,
    val symbol: String,
    val network: PurchaseNetwork,
    val usdValue: BigDecimal?,
)
