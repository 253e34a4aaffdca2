/*
 * Names the five launch form steps; their ordinals follow declaration order, from IMAGE to DBC.
 */
package com.ixmerio.app.screens

internal enum class LaunchTokenStep {
    IMAGE,
    IDENTITY,
    DESCRIPTION,
    DETAILS,
    DBC,
}
