package com.ixmerio.app.screens

import com.ixmerio.core.stock.Stock
import java.math.BigDecimal

/** A stock the debug preview wallet bought: the tokens received, what they are worth now and their cost. */
data class PreviewStockHolding(
    val stock: Stock,
    val tokens: BigDecimal,
    val valueUsd: BigDecimal,
    val spentUsd: BigDecimal,
)
