/*
 * Syncs the lock with the session, then for a verified user past the intro requests device unlock
 * on every resume.
 */
package com.ixmerio.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

internal suspend fun MainActivity.syncSessionOnResume(verifiedUserId: String?) {
    syncLockToSession()
    if (verifiedUserId != null && introComplete && introFrameShown) {
        // Suspends until the lifecycle is destroyed, starting the block again each time the
        // lifecycle reaches RESUMED.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            requestDeviceUnlock()
        }
    }
}
