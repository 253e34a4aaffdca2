/*
 * Records one preview stock purchase, with optional received amounts and a random id by default.
 */
package com.ixmerio.app.screens

import java.math.BigDecimal
import java.util.UUID

data class PreviewWalletPurchase(
    val stockId: String,
    val symbol: String,
    val spentUsd: BigDecimal,
    val purchasedAtEpochMillis: Long,
    val receivedTokens: BigDecimal? = null,
    val receivedValueUsd: BigDecimal? = null,
    val purchaseId: String = UUID.randomUUID().toString()
)
