/*
 * Enriches a market row from pool data: the image is looked up by mint, and the 24-hour change is
 * kept only when the row is the base mint.
 */
package com.ixmerio.app.data

import java.math.BigDecimal

internal data class GeckoPoolData(
    val baseMint: String?,
    val quoteMint: String?,
    val imageByMint: Map<String, String?>,
    val baseChange24hPercent: BigDecimal?,
) {
    fun enrich(row: MeteoraMarketToken): MeteoraMarketToken {
        return row.copy(
            imageUrl = imageByMint[row.mintAddress],
            change24hPercent = when (row.mintAddress) {
                // Any other mint, the quote included, gets null, which replaces the row's earlier
                // change value.
                baseMint -> baseChange24hPercent
                else -> null
            },
        )
    }
}
