/*
 * Lists the states that a launch status can report.
 */
package com.ixmerio.app.tokenlaunch

enum class TokenLaunchStatusState {
    COMMITTED,
    BROADCAST,
    CONFIRMED,
    FAILED,
    EXPIRED,
    UNKNOWN,
}
