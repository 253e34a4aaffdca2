package com.ixmerio.app

/**
 * Each invocation opens device security settings; keeps the activity referenced.
 */
private class OpenSecuritySettingsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.openDeviceSecuritySettings()
}
