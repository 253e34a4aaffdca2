/*
 * Submits a TOTP code for MFA verification using the current session's access token, then keeps
 * the stored MFA token in step with the outcome. On success the token from the response is saved;
 * on failure the stored token is deleted, so no earlier token outlives a rejected code. The caller
 * gets a Result of Unit that carries the original exception on failure.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

/**
 * Real implementation of TOTP MFA Verification.
 */
@Inject
internal class RealMfaTotpVerification(
    private val internalAuthManager: InternalAuthManager,
    private val totpMfaRepository: TotpMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val lanviraLogger: LanviraLogger,
) : MfaTotpVerification {
    override suspend fun submit(code: String): Result<Unit> {
        lanviraLogger.info("TOTP MFA Verification: Verifying code")

        // The verify call runs inside ensureAuthenticated, which supplies the auth state whose
        // access token is sent with the code.
        return internalAuthManager.ensureAuthenticated { authState ->
            val apiResult = totpMfaRepository.verify(
                code,
                authState.accessToken,
            )
            // Converting the API result to a Result lets both outcomes go through one fold.
            val result = apiResult.toResult()

            // The token is saved or deleted before the fold returns, so storage matches the
            // outcome by the time the caller gets the result.
            result.fold(
                onSuccess = { response: MfaVerifyResponse ->
                    lanviraLogger.info("TOTP MFA Verification: Verification successful")
                    lanviraLogger.internal("TOTP MFA Verification: Saving MFA token: ${response.token}")
                    mfaTokenRepository.saveMfaToken(response.token)
                    Result.success(Unit)
                },
                onFailure = { exception ->
                    lanviraLogger.error("TOTP MFA Verification: Failed - ${exception.message}")
                    mfaTokenRepository.deleteMfaToken()
                    Result.failure(exception)
                },
            )
        }
    }
}
