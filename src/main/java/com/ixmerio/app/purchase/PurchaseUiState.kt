package com.ixmerio.app.purchase

/**
 * The bound order: its phase, the quote in hand, the assets it can be paid with and the tokens it
 * can be received as (with the chosen one of each), a message to show, and once executed the
 * transaction's signature.
 */
data class PurchaseUiState(
    val phase: PurchasePhase,
    val quote: PurchaseQuote?,
    val selectedPaymentAssetId: String?,
    val message: String?,
    val ambiguousSubmission: Boolean,
    val paymentAssets: List<PurchasePaymentAsset> = emptyList(),
    val destinations: List<PurchaseDestination> = emptyList(),
    val selectedDestinationId: String? = null,
    val transactionSignature: String? = null,
)
