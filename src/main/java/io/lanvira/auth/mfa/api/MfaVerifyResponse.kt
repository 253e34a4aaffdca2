package io.lanvira.auth.mfa.api

import kotlinx.serialization.Serializable

/**
 * Response model for MFA verification operations.
 * Returned when successfully verifying an MFA code.
 */
@Serializable
internal data class MfaVerifyResponse(
    val token: String,
)
