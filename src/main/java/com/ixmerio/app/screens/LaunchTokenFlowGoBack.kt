/*
 * Wraps goBack as a no-argument function object, and each call forwards the seven captured values
 * unchanged. The MutableState holders are passed by reference, so the caller that created them
 * shares their state.
 */
package com.ixmerio.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class LaunchTokenFlowGoBack(
    private val executionState: LaunchTokenExecutionState,
    private val step: LaunchTokenStep,
    private val onAction: (LaunchTokenAction) -> Unit,
    private val keyboard: SoftwareKeyboardController?,
    private val validationMessage: MutableState<String?>,
    private val stepOrdinal: MutableState<Int>,
    private val onClose: () -> Unit
) : () -> Unit {
    override fun invoke() {
        goBack(executionState, step, onAction, keyboard, validationMessage, stepOrdinal, onClose)
    }
}
