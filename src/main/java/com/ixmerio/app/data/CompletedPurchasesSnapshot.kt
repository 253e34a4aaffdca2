package com.ixmerio.app.data

/**
 * The user's settled purchases, newest first.
 */
data class CompletedPurchasesSnapshot(val transactions: List<CompletedPurchaseTransaction>)
