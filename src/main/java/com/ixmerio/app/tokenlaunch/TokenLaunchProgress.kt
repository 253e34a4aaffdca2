/*
 * Lists the four progress stages that a token launch can report.
 */
package com.ixmerio.app.tokenlaunch

enum class TokenLaunchProgress {
    COMMITTING,
    SIGNING,
    SUBMITTING,
    CONFIRMING,
}
