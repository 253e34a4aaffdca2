/*
 * Value for one Panta market, holding BigDecimal amounts; end time, volume and both prices are
 * nullable.
 */
package com.ixmerio.app.data

import java.math.BigDecimal

data class PantaMarket(
    val marketId: String,
    val title: String,
    val description: String,
    val category: String,
    val phase: String,
    val status: String,
    val endTimeSeconds: Long?,
    val volumeUsdc: BigDecimal?,
    val yesPrice: BigDecimal?,
    val noPrice: BigDecimal?,
)
