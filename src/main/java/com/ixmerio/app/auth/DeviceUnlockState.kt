/*
 * Holds the device-unlock gate's phase and the user it covers; content shows only when unlock is
 * not required or done.
 */
package com.ixmerio.app.auth

internal data class DeviceUnlockState(
    val phase: DeviceUnlockPhase = DeviceUnlockPhase.NOT_REQUIRED,
    val userId: String? = null,
    val message: String? = null,
    internal val attemptId: Long? = null,
    val retryAvailable: Boolean = false,
    internal val attemptEpoch: String? = null,
) {
    val contentAllowed: Boolean
        get() = phase == DeviceUnlockPhase.NOT_REQUIRED || phase == DeviceUnlockPhase.UNLOCKED
}
