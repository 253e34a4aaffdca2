package com.ixmerio.app.purchase

/** A purchase failure with a message safe to show and what the app may do next. */
class PurchaseException(
    val code: PurchaseFailureCode,
    val safeMessage: String,
    val requiresNewPurchase: Boolean,
    val reconciliationAuthorized: Boolean,
) : Exception(safeMessage)
