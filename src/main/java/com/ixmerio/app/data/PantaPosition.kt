/*
 * Value for a wallet's holding on one market; outcome is nullable.
 */
package com.ixmerio.app.data

import java.math.BigDecimal

data class PantaPosition(
    val marketId: String,
    val side: String,
    val shares: BigDecimal,
    val phase: String,
    val claimable: Boolean,
    val outcome: String?,
)
