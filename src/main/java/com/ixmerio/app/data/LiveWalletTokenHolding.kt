/*
 * One wallet token position on a chain; its USD value and unit price may be null.
 */
package com.ixmerio.app.data

import java.math.BigDecimal

internal data class LiveWalletTokenHolding(
    val chain: PortfolioNetwork,
    val assetId: String,
    val symbol: String,
    val quantity: BigDecimal,
    val valueUsd: BigDecimal?,
    val unitPriceUsd: BigDecimal?,
)
