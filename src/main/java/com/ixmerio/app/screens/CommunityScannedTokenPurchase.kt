/*
 * An immutable token purchase record identified by mint address and time, whose descriptive and
 * amount fields are optional and default to null.
 */
package com.ixmerio.app.screens

import java.math.BigDecimal

internal data class CommunityScannedTokenPurchase(
    val mintAddress: String,
    val purchasedAtMillis: Long,
    val name: String? = null,
    val symbol: String? = null,
    val imageUrl: String? = null,
    val spentSol: BigDecimal? = null,
    val receivedTokens: BigDecimal? = null,
    val spentUsd: BigDecimal? = null
)
