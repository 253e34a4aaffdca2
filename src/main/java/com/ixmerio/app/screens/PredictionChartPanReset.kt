/*
 * Resets a manually panned chart: it stops any ongoing scroll, snaps the viewport to the span
 * centred on the manual centre, clears that centre, then animates linearly to the target over 300
 * ms.
 */
package com.ixmerio.app.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.runtime.MutableState

internal suspend fun predictionChartPanReset(
    pan: ScrollableState,
    viewport: Animatable<PredictionChartViewport, AnimationVector2D>,
    visibleSpan: Double,
    targetViewport: PredictionChartViewport,
    manualCenter: MutableState<Double?>
) {
    pan.stopScroll()
    // With no manual centre, only the scroll is stopped and the viewport stays as it is.
    val center = predictionChartManualCenter(manualCenter) ?: return
    viewport.snapTo(
        PredictionChartViewport(
            (center - visibleSpan / 2.0).toFloat(),
            (center + visibleSpan / 2.0).toFloat()
        )
    )
    setPredictionChartManualCenter(manualCenter, null)
    viewport.animateTo(targetViewport, tween(300, easing = LinearEasing))
}
