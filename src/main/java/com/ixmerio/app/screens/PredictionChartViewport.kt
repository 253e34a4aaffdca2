/*
 * Pairs the low and high float bounds of a chart's visible range.
 */
package com.ixmerio.app.screens

internal data class PredictionChartViewport(
    val low: Float,
    val high: Float,
)
