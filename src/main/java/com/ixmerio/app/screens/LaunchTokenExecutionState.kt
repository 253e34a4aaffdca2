/*
 * Pairs the current launch phase with an optional confirmed launch and message; by default the
 * phase is EDITING and both are null.
 */
package com.ixmerio.app.screens

data class LaunchTokenExecutionState(
    val phase: LaunchTokenExecutionPhase = LaunchTokenExecutionPhase.EDITING,
    val confirmed: ConfirmedTokenLaunch? = null,
    val message: String? = null,
)
