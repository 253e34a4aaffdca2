/*
 * Hands a non-null verified user id to pendingCommunityScan.discardOtherOwner; a null id skips the
 * call.
 */
package com.ixmerio.app

internal suspend fun MainActivity.discardOtherOwnerScan(verifiedUserId: String?) {
    verifiedUserId?.let(pendingCommunityScan::discardOtherOwner)
}
