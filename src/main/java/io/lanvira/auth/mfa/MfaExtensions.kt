package io.lanvira.auth.mfa

import io.lanvira.network.LanviraApiException

/**
 * Determines if the result represents an error that prompts for MFA to resolve.
 */
public fun <T> Result<T>.isPromptForMfaError(): Boolean {
    val e = exceptionOrNull() ?: return false
    // Either the dedicated exception or an API error whose code is listed.
    return e is MfaRequiredOrInvalidException ||
        (e is LanviraApiException && e.responseBody?.code in lanviraPromptForMfaErrorCodes)
}
