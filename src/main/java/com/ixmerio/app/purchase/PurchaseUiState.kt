package com.ixmerio.app.purchase

data class PurchaseUiState(
    val phase: PurchasePhase,
    val quote: PurchaseQuote?,
    val selectedPaymentAssetId: String?,
    val message: String?,
    val ambiguousSubmission: Boolean,
)
