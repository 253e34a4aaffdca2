package com.ixmerio.app.auth

/**
 * Generation identity for one disposable prompt request.
 */
data class DeviceUnlockAttempt(
    val userId: String,
    val id: Long,
    val epoch: String = "",
)
