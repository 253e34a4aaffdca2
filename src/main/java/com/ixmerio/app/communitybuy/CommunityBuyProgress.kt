/*
 * Stages of an in-progress buy, declared from committing through confirming.
 */
package com.ixmerio.app.communitybuy

enum class CommunityBuyProgress {
    COMMITTING,
    SIGNING,
    SUBMITTING,
    CONFIRMING,
}
