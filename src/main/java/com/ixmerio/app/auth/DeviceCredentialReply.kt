package com.ixmerio.app.auth

/** Reply from the disposable credential shell. */
internal data class DeviceCredentialReply(
    val attempt: DeviceUnlockAttempt,
    val result: DeviceCredentialResult,
)
