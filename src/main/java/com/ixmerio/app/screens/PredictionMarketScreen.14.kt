package com.ixmerio.app.screens

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixmerio.app.data.PythEthSnapshot

private fun predictionChartAllowedLow(allowedLowState: MutableDoubleState): Double =
    allowedLowState.doubleValue

private fun setPredictionChartAllowedLow(allowedLowState: MutableDoubleState, value: Double) {
    allowedLowState.doubleValue = value
}

private fun predictionChartAllowedHigh(allowedHighState: MutableDoubleState): Double =
    allowedHighState.doubleValue

private fun setPredictionChartAllowedHigh(allowedHighState: MutableDoubleState, value: Double) {
    allowedHighState.doubleValue = value
}

private fun predictionChartFollowCenter(followCenterState: MutableDoubleState): Double =
    followCenterState.doubleValue

private fun setPredictionChartFollowCenter(followCenterState: MutableDoubleState, value: Double) {
    followCenterState.doubleValue = value
}

internal fun predictionChartManualCenter(manualCenterState: MutableState<Double?>): Double? =
    manualCenterState.value

internal fun setPredictionChartManualCenter(manualCenterState: MutableState<Double?>, value: Double?) {
    manualCenterState.value = value
}

private fun predictionChartIsPanned(isPannedState: State<Boolean>): Boolean =
    isPannedState.value

// Keeps the view centre far enough inside the allowed range that the whole
// visible span stays between the allowed low and high values.
private fun predictionChartClampCenter(
    visibleSpan: Double,
    allowedLowState: MutableDoubleState,
    allowedHighState: MutableDoubleState,
    center: Double,
): Double {
    val low = predictionChartAllowedLow(allowedLowState)
    // Dividing the span by this gives half a span on each side of the centre.
    val half = 2.0
    // coerceIn throws IllegalArgumentException when its lower bound exceeds its upper bound, so
    // visibleSpan must not exceed allowed high minus allowed low. For example, with low 100, high
    // 200 and span 40, the centre is held within 120..180.
    return center.coerceIn(
        low + visibleSpan / half,
        predictionChartAllowedHigh(allowedHighState) - visibleSpan / half,
    )
}

private fun predictionChartClockSnapshot(clockSnapshotState: State<PythEthSnapshot>): PythEthSnapshot =
    clockSnapshotState.value
