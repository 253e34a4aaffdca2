/*
 * Groups a list of USD price points; nothing here rejects an empty list.
 */
package com.ixmerio.app.data

data class MeteoraTokenChart(
    val points: List<MeteoraTokenChartPoint>
)
