/*
 * Enrolls a user in SMS multi-factor authentication in two calls. sendCode asks the server to send
 * a code to a phone number, and submit confirms enrollment with that code. Both calls run only
 * inside an authenticated session and pass the session's access token. After a successful submit,
 * the stored MFA token and signer key are cleared and the user is reloaded. Each failure is logged
 * and returned as a failed Result rather than thrown.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import io.lanvira.wallet.UserSignerKeyManager
import me.tatarka.inject.annotations.Inject

/**
 * MfaManager is held as Lazy and is resolved only when sendCode first runs, because submit never
 * uses it.
 */
@Inject
internal class RealMfaSmsEnrollment(
    private val internalAuthManager: InternalAuthManager,
    private val smsMfaRepository: SmsMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val userSignerKeyManager: UserSignerKeyManager,
    private val lanviraLogger: LanviraLogger,
    private val lazyMfaManager: Lazy<MfaManager>,
) : MfaSmsEnrollment {

    override suspend fun sendCode(phoneNumber: String): Result<Unit> {
        lanviraLogger.info("SMS MFA Enrollment: Sending code to $phoneNumber")
        // The initialize request gets the access token from ensureAuthenticated and the MFA token
        // from withMfaHandling.
        return internalAuthManager.ensureAuthenticated { authTokens ->
            lazyMfaManager.value.withMfaHandling { mfaToken ->
                smsMfaRepository.initialize(
                    phoneNumber = phoneNumber,
                    accessToken = authTokens.accessToken,
                    mfaToken = mfaToken,
                )
                    .toResult()
                    .fold(
                        onSuccess = {
                            lanviraLogger.info("SMS MFA Enrollment: Code sent successfully")
                            Result.success(Unit)
                        },
                        onFailure = { error ->
                            lanviraLogger.error("SMS MFA Enrollment: Failed to send code - ${error.message}")
                            Result.failure(error)
                        },
                    )
            }
        }
    }

    override suspend fun submit(code: String, phoneNumber: String): Result<LanviraUser> {
        lanviraLogger.info("SMS MFA Enrollment: Submitting verification code")
        // Unlike sendCode, enroll gets no MFA token. The MFA token and signer key are deleted
        // before refreshUser runs. If the refresh then fails, its error is returned even though
        // enrollment has already succeeded and the data is already cleared.
        return internalAuthManager.ensureAuthenticated { authTokens ->
            smsMfaRepository.enroll(
                phoneNumber = phoneNumber,
                code = code,
                accessToken = authTokens.accessToken,
            )
                .toResult()
                .fold(
                    onSuccess = {
                        lanviraLogger.info("SMS MFA Enrollment: Successfully enrolled")
                        mfaTokenRepository.deleteMfaToken()
                        userSignerKeyManager.clearStoredKey()
                        internalAuthManager.refreshUser().fold(
                            onSuccess = { Result.success(internalAuthManager.lanviraUser) },
                            onFailure = { error -> Result.failure(error) },
                        )
                    },
                    onFailure = { error ->
                        lanviraLogger.error("SMS MFA Enrollment: Failed - ${error.message}")
                        Result.failure(error)
                    },
                )
        }
    }
}
