package com.ixmerio.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

internal fun nextLaunchTokenStep(step: LaunchTokenStep): LaunchTokenStep =
    LaunchTokenStep.entries[(step.ordinal + 1).coerceAtMost(LaunchTokenStep.entries.lastIndex)]

internal fun previousLaunchTokenStep(step: LaunchTokenStep): LaunchTokenStep =
    LaunchTokenStep.entries[(step.ordinal - 1).coerceAtLeast(0)]

// Back, as the wizard's header does it: after a failure back to the form, from the first step out
// of the flow, otherwise one step back with the keyboard hidden and the message cleared.
internal fun goBack(
    executionState: LaunchTokenExecutionState,
    step: LaunchTokenStep,
    onAction: (LaunchTokenAction) -> Unit,
    keyboard: SoftwareKeyboardController?,
    validationMessage: MutableState<String?>,
    stepOrdinal: MutableState<Int>,
    onClose: () -> Unit,
) {
    when {
        executionState.phase == LaunchTokenExecutionPhase.FAILED -> onAction(LaunchTokenAction.Edit)
        step == LaunchTokenStep.IMAGE -> onClose()
        else -> {
            keyboard?.hide()
            validationMessage.value = null
            stepOrdinal.value = previousLaunchTokenStep(step).ordinal
        }
    }
}

// Close leaves the flow; a failed launch is put back to editing first so reopening shows the form.
internal fun closeFlow(
    executionState: LaunchTokenExecutionState,
    onAction: (LaunchTokenAction) -> Unit,
    onClose: () -> Unit,
) {
    if (executionState.phase == LaunchTokenExecutionPhase.FAILED) onAction(LaunchTokenAction.Edit)
    onClose()
}
