/*
 * Pairs a stock id with an optional logo URL and is visible only inside its module.
 */
package com.ixmerio.app.screens

import com.ixmerio.core.stock.StockId

internal data class MarketAssetInterest(
    val id: StockId,
    val logoUrl: String?,
)
