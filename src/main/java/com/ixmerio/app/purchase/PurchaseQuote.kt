package com.ixmerio.app.purchase

import java.math.BigDecimal

/**
 * A priced order the backend will execute until [expiresAtMillis]: [inputAmount] of what is paid
 * (the payment asset on a buy, the stock token on a sale) for [receiveAmount], carried out by the
 * wallet's [actions] in index order.
 */
data class PurchaseQuote(
    val inputAmount: BigDecimal,
    val destination: PurchaseDestination,
    val executionEnabled: Boolean,
    val executionReason: String?,
    val id: String,
    val paymentAssetId: String,
    val receiveAmount: BigDecimal,
    val expiresAtMillis: Long,
    val actions: List<SolanaPurchaseAction>,
)
