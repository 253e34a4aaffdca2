/*
 * Enumerates the phases a launch execution can report; LaunchTokenExecutionState starts in
 * EDITING.
 */
package com.ixmerio.app.screens

enum class LaunchTokenExecutionPhase {
    EDITING,
    PREPARING,
    SIGNING,
    CONFIRMING,
    CONFIRMED,
    FAILED,
}
