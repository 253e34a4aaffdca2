package com.ixmerio.app.screens

/**
 * EDITING is the starting phase of LaunchTokenExecutionState.
 */
internal enum class LaunchTokenExecutionPhase {
    EDITING,
    PREPARING,
    SIGNING,
    CONFIRMING,
    CONFIRMED,
    FAILED,
}
