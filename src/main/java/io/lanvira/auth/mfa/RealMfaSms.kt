/*
 * Removes SMS as a second factor for the signed-in user; enrollment and verification are delegated
 * to injected objects. Unenrollment runs inside an authenticated session and the MFA manager's
 * token handling, calls the SMS repository, then clears the stored MFA token and refreshes the
 * user.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealMfaSms(
    override val enroll: MfaSmsEnrollment,
    override val verify: MfaSmsVerification,
    private val internalAuthManager: InternalAuthManager,
    private val smsMfaRepository: SmsMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val lanviraLogger: LanviraLogger,
    private val lazyMfaManager: Lazy<MfaManager>,
) : MfaSms {

    override suspend fun unenroll(): Result<LanviraUser> {
        lanviraLogger.info("SMS MFA: Starting unenrollment")

        // The MFA manager comes from a Lazy, so it is only resolved when unenrollment first runs.
        return internalAuthManager.ensureAuthenticated { session ->
            val mfaManager = lazyMfaManager.value

            mfaManager.withMfaHandling { mfaToken ->
                if (mfaToken == null) {
                    lanviraLogger.error("SMS MFA: Unenrollment failed - No MFA token available")
                    return@withMfaHandling Result.failure(
                        MfaRequiredOrInvalidException,
                    )
                }

                val response = smsMfaRepository.unenroll(
                    session.accessToken,
                    mfaToken,
                )

                // The labeled return leaves the handling block early, so on failure the stored
                // token is kept and the user is not refreshed.
                response.toResult().onFailure { error ->
                    lanviraLogger.error("SMS MFA: Unenrollment failed - ${error.message}")
                    return@withMfaHandling Result.failure(error)
                }

                lanviraLogger.info("SMS MFA: Unenrollment successful")

                mfaTokenRepository.deleteMfaToken()

                // A refresh failure is returned as it is, even though the token was already
                // deleted.
                internalAuthManager.refreshUser()
                    .map { internalAuthManager.lanviraUser }
            }
        }
    }
}
