/*
 * Sends and checks SMS codes for multi-factor authentication for a signed-in session. Both methods
 * run inside InternalAuthManager.ensureAuthenticated, pass the session's access token to
 * SmsMfaRepository, convert the response with toResult and log the outcome. On success submit
 * saves the returned MFA token in MfaTokenRepository, and on failure it deletes the saved token.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealMfaSmsVerification(
    private val internalAuthManager: InternalAuthManager,
    private val smsMfaRepository: SmsMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val lanviraLogger: LanviraLogger,
) : MfaSmsVerification {
    override suspend fun sendCode(): Result<Unit> {
        lanviraLogger.info("SMS MFA Verification: Sending code")
        // Only the session access token is passed; the first and third arguments are null. The
        // trailing map { } drops the response, so callers get Unit or the failure.
        return internalAuthManager
            .ensureAuthenticated { session ->
                smsMfaRepository.initialize(
                    null,
                    session.accessToken,
                    null,
                ).toResult()
                    .onSuccess { lanviraLogger.info("SMS MFA Verification: Code sent successfully") }
                    .onFailure { lanviraLogger.error("SMS MFA Verification: Failed to send code - ${it.message}") }
                    .map { }
            }
    }

    override suspend fun submit(code: String): Result<Unit> {
        lanviraLogger.info("SMS MFA Verification: Verifying code")
        return internalAuthManager
            .ensureAuthenticated { session ->
                smsMfaRepository.verify(
                    code,
                    session.accessToken,
                ).toResult()
                    .onFailure {
                        lanviraLogger.error("SMS MFA Verification: Failed - ${it.message}")
                        // A rejected or failed verification clears any earlier saved token, so no
                        // stale token is kept after a bad code.
                        mfaTokenRepository.deleteMfaToken()
                    }.onSuccess { response: MfaVerifyResponse ->
                        lanviraLogger.info("SMS MFA Verification: Verification successful")
                        lanviraLogger.internal("SMS MFA Verification: Saving MFA token")
                        // The token from the verify response is what later MFA-gated calls can
                        // read back from MfaTokenRepository.
                        mfaTokenRepository.saveMfaToken(response.token)
                    }.map { }
            }
    }
}
