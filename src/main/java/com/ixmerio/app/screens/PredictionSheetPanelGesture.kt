package com.ixmerio.app.screens

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

/** Settles the dragged sheet either fully closed (then dismisses it) or back to its resting position. */
internal suspend fun animatePanelGesture(
    close: Boolean,
    dragOffset: MutableFloatState,
    sheetHeight: MutableIntState,
    dismissSheet: State<() -> Unit>,
) {
    // Starts from the current drag offset so the sheet continues from where it was released.
    // Closing moves it by its full measured height.
    animate(
        initialValue = dragOffset.floatValue,
        targetValue = if (close) sheetHeight.intValue.toFloat() else 0f,
        animationSpec = tween(durationMillis = if (close) 180 else 220),
    ) { value, _ ->
        dragOffset.floatValue = value
    }
    // Runs only after the animation finishes. If it is cancelled, the sheet is not dismissed.
    if (close) dismissSheet.value()
}
