package com.ixmerio.app

import com.ixmerio.core.stock.Stock

/**
 * Notice for a completed buy, keyed by its quote id.
 */
internal data class CompletedBuyNotice(
    val quoteId: String,
    val stock: Stock,
    val solscanUrl: String,
)
