/*
 * One chart sample: a non-null USD price at a time in whole seconds.
 */
package com.ixmerio.app.data

import java.math.BigDecimal

data class MeteoraTokenChartPoint(
    val timestampSeconds: Long,
    val priceUsd: BigDecimal
)
