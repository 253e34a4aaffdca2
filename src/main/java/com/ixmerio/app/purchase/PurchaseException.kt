package com.ixmerio.app.purchase

class PurchaseException(
    val code: PurchaseFailureCode,
    val safeMessage: String,
    val requiresNewPurchase: Boolean,
    val reconciliationAuthorized: Boolean,
) : Exception(safeMessage)
