package com.ixmerio.app.purchase

/** Where a purchase's tokens are received. */
data class PurchaseDestination(
    val id: String,
    val symbol: String,
)
