/*
 * Provides TOTP multi-factor authentication by exposing injected enrollment and verification
 * objects and doing unenrollment itself. Unenroll needs an authenticated session and runs inside
 * MfaManager.withMfaHandling, which supplies the current MFA token or null. MfaManager is injected
 * as Lazy and is resolved only when unenroll first reads its value.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject
import kotlin.Lazy

@Inject
internal class RealMfaTotp(
    override val enroll: MfaTotpEnrollment,
    override val verify: MfaTotpVerification,
    private val internalAuthManager: InternalAuthManager,
    private val totpMfaRepository: TotpMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val lanviraLogger: LanviraLogger,
    private val lazyMfaManager: Lazy<MfaManager>,
) : MfaTotp {
    override suspend fun unenroll(): Result<LanviraUser> {
        lanviraLogger.info("TOTP MFA: Starting unenrollment")
        return internalAuthManager.ensureAuthenticated { session ->
            lazyMfaManager.value.withMfaHandling { mfaToken ->
                if (mfaToken == null) {
                    lanviraLogger.error("SMS MFA: Unenrollment failed - No MFA token available")
                    // A missing token fails at once with MfaRequiredOrInvalidException, and no
                    // unenroll request is sent.
                    return@withMfaHandling Result.failure(MfaRequiredOrInvalidException)
                }

                // Unenrolling needs both the session access token and the MFA token.
                totpMfaRepository.unenroll(
                    accessToken = session.accessToken,
                    mfaToken = mfaToken,
                ).toResult()
                    .onFailure {
                        // The failure is only logged here; fold's onFailure then returns it
                        // unchanged.
                        lanviraLogger.error("TOTP MFA: Unenrollment failed - ${it.message}")
                    }.fold(
                        onSuccess = {
                            lanviraLogger.info("TOTP MFA: Unenrollment successful")

                            mfaTokenRepository.deleteMfaToken()

                            // Refresh the user and return the refreshed user
                            internalAuthManager.refreshUser()
                                .map { internalAuthManager.lanviraUser }
                        },
                        onFailure = { Result.failure(it) },
                    )
            }
        }
    }
}
