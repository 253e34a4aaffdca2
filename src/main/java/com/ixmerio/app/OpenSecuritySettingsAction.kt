/*
 * Exposes activity.openDeviceSecuritySettings as a plain () -> Unit callback.
 */
package com.ixmerio.app

internal class OpenSecuritySettingsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.openDeviceSecuritySettings()
}
