/*
 * Shared animation durations in milliseconds and one easing curve for route, chart and section
 * transitions.
 */
package com.ixmerio.app.ui

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing

internal object ReferenceMotion {
    const val RouteMillis = 300
    const val ChartMillis = 350
    const val ChartDelayMillis = 500
    const val SectionMillis = 240
    val Easing: Easing = FastOutSlowInEasing
}
