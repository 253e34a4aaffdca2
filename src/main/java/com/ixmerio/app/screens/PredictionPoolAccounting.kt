/*
 * Moves a wallet ledger into the pool for the current 90-second slot, running refundLegacyEntries
 * first.
 */
package com.ixmerio.app.screens

internal fun PredictionWalletLedger.advanceToPool(nowMillis: Long): PredictionWalletLedger {
    // Pools last 90 seconds each.
    val activePoolId = Math.floorDiv(nowMillis, 90_000L)
    // A ledger already on a later pool is returned unchanged.
    if (currentPoolId?.let { it > activePoolId } == true) return this
    val refunded = refundLegacyEntries(nowMillis)
    return if (refunded.currentPoolId == activePoolId) refunded else refunded.beginLivePool(activePoolId)
}
