/*
 * Wraps closeFlow as a no-argument function object that forwards its three captured values.
 */
package com.ixmerio.app.screens

internal class LaunchTokenFlowClose(
    private val executionState: LaunchTokenExecutionState,
    private val onAction: (LaunchTokenAction) -> Unit,
    private val onClose: () -> Unit
) : () -> Unit {
    override fun invoke() {
        closeFlow(executionState, onAction, onClose)
    }
}
