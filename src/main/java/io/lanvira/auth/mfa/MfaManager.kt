package io.lanvira.auth.mfa

/**
 * Utility extension that runs a [Result]-returning operation with MFA handling,
 * prompting for MFA when the result requires it.
 */
public suspend fun <T> MfaManager.withMfaHandling(
    operation: suspend (String?) -> Result<T>,
): Result<T> = withMfaHandling(
    operation = operation,
    isPromptForMfaError = { it.isPromptForMfaError() },
    mapMfaError = { mfaError -> Result.failure(mfaError) },
)
