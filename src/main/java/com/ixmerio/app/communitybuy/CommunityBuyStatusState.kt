/*
 * Reported buy states; FAILED and EXPIRED make a status terminal.
 */
package com.ixmerio.app.communitybuy

enum class CommunityBuyStatusState {
    COMMITTED,
    BROADCAST,
    CONFIRMED,
    FAILED,
    EXPIRED,
    UNKNOWN,
}
