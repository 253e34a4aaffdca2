/*
 * These are the host activity's callbacks: a check that an attempt is still current, then delivery
 * of its result.
 */
package com.ixmerio.app.auth

internal interface DeviceCredentialOwner {
    fun isCurrentDeviceAttempt(attempt: DeviceUnlockAttempt): Boolean
    fun onDeviceCredentialResult(attempt: DeviceUnlockAttempt, result: DeviceCredentialResult)
}
