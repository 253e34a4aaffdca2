/*
 * Immutable record of one history event: its kind, status and USD amount, plus an optional
 * realized profit, pool, entry and timestamps in milliseconds.
 */
package com.ixmerio.app.screens

import java.math.BigDecimal

data class PredictionHistoryRow(
    val id: String,
    val kind: PredictionHistoryKind,
    val status: PredictionHistoryStatus,
    val amountUsd: BigDecimal,
    val realizedPnlUsd: BigDecimal? = null,
    val poolId: Long? = null,
    val entryId: String? = null,
    val createdAtMillis: Long? = null,
    val completedAtMillis: Long? = null,
)
