/*
 * Holds one transfer of a USD amount with a millisecond timestamp, flagged as incoming to main or
 * not.
 */
package com.ixmerio.app.screens

import java.math.BigDecimal

data class PredictionMainTransferItem(
    val id: String,
    val occurredAtMillis: Long,
    val amountUsd: BigDecimal,
    val incomingToMain: Boolean,
    val transactionHash: String?,
    val localUsdc: Boolean = false
)
