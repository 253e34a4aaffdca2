@file:JvmName("EntrySurfaceKt")

package com.ixmerio.app.auth

// Authentication does not imply local authorization. Authenticated identity and
// the device-unlock gate are separate conditions; the app opens only when the
// device is unlocked for the same user.
internal fun entrySurface(
    authState: ElevenAuthState?,
    deviceUnlockState: DeviceUnlockState,
): EntrySurface = when (authState?.phase) {
    // With no auth state at all, the session stays behind the shield.
    null -> EntrySurface.SESSION_SHIELD
    AuthPhase.RESTORING, AuthPhase.SESSION_UNVERIFIED -> EntrySurface.SESSION_SHIELD
    AuthPhase.UNCONFIGURED,
    AuthPhase.SIGNED_OUT,
    AuthPhase.SIGNING_IN,
    -> EntrySurface.LOGIN
    AuthPhase.AUTHENTICATED -> {
        // A blank user id counts as missing, so that session stays behind the shield.
        val userId = authState.userId?.takeIf(String::isNotBlank)
        when {
            userId == null -> EntrySurface.SESSION_SHIELD
            // An unlock recorded for a different user never opens the app.
            deviceUnlockState.phase == DeviceUnlockPhase.UNLOCKED &&
                deviceUnlockState.userId == userId -> EntrySurface.APP
            else -> EntrySurface.DEVICE_UNLOCK
        }
    }
}
