/*
 * Tracks one transfer request's phase, with an optional hash and message.
 */
package com.ixmerio.app.screens

data class PredictionBalanceTransferStatus(
    val requestId: String,
    val phase: PredictionBalanceTransferPhase,
    val transactionHash: String? = null,
    val message: String? = null,
)
