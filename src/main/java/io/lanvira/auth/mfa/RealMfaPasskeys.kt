/*
 * Turns off passkey MFA by enrolling an empty credential list, running inside an authenticated
 * session and the MFA manager's token handling. On success it deletes the stored MFA token and
 * returns the refreshed user; enrollment and verification are the injected objects it exposes as
 * enroll and verify.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealMfaPasskeys(
    override val enroll: MfaPasskeysEnrollment,
    override val verify: MfaPasskeysVerification,
    private val internalAuthManager: InternalAuthManager,
    private val passkeyMfaRepository: PasskeyMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val lanviraLogger: LanviraLogger,
    private val lazyMfaManager: Lazy<MfaManager>,
) : MfaPasskeys {

    override suspend fun unenroll(removeForLogin: Boolean): Result<LanviraUser> {
        lanviraLogger.info("Passkey MFA: Unenrolling with removeForLogin=$removeForLogin")

        // ensureAuthenticated supplies the session for its access token, and withMfaHandling
        // supplies the MFA token passed in as it.
        return internalAuthManager.ensureAuthenticated { session ->
            lazyMfaManager.value.withMfaHandling {
                lanviraLogger.debug("Passkey MFA: Enrolling with empty credentials to unenroll")

                // removeForLogin is forwarded unchanged as requireForLogin.
                passkeyMfaRepository.enroll(
                    credentialIds = emptyList(),
                    requireForLogin = removeForLogin,
                    lanviraAccessToken = session.accessToken,
                    mfaToken = it,
                ).toResult().onFailure { error ->
                    lanviraLogger.error("Passkey MFA: Failed to unenroll - ${error.message}")
                    // The labeled return leaves only the withMfaHandling block, so a failed call
                    // skips token deletion and the user refresh.
                    return@withMfaHandling Result.failure(error)
                }

                lanviraLogger.info("Passkey MFA: Successfully unenrolled")
                mfaTokenRepository.deleteMfaToken()
                // If the refresh fails, the caller gets that failure even though the server call
                // already succeeded.
                internalAuthManager.refreshUser().fold(
                    onSuccess = { Result.success(internalAuthManager.lanviraUser) },
                    onFailure = { Result.failure(it) },
                )
            }
        }
    }
}
