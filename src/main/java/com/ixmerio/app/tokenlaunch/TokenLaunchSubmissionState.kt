/*
 * The two states a token launch submission can be in.
 */
package com.ixmerio.app.tokenlaunch

enum class TokenLaunchSubmissionState {
    BROADCAST,
    UNKNOWN,
}
