/*
 * Enrolls passkey credential IDs as MFA for the signed-in user with requireForLogin fixed to
 * false. It uses the MFA token already in storage. On success it deletes that token, clears the
 * stored signer key and returns the user read after a refresh. A failed enrollment returns before
 * any of these steps.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import io.lanvira.wallet.UserSignerKeyManager
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealMfaPasskeysEnrollment(
    private val internalAuthManager: InternalAuthManager,
    private val passkeyMfaRepository: PasskeyMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val userSignerKeyManager: UserSignerKeyManager,
    private val lanviraLogger: LanviraLogger,
) : MfaPasskeysEnrollment {

    override suspend fun submit(
        credentialIds: List<String>,
    ): Result<LanviraUser> {
        lanviraLogger.info("Passkey MFA Enrollment: Enrolling with ${credentialIds.size} credential(s)")

        return internalAuthManager.ensureAuthenticated { session ->
            val mfaToken = mfaTokenRepository.retrieveMfaToken()
            passkeyMfaRepository.enroll(
                credentialIds = credentialIds,
                requireForLogin = false,
                lanviraAccessToken = session.accessToken,
                mfaToken = mfaToken,
            ).toResult().onFailure { error ->
                lanviraLogger.error("Passkey MFA Enrollment: Failed - ${error.message}")
                // The labeled return exits the ensureAuthenticated block, leaving the stored MFA
                // token and signer key untouched.
                return@ensureAuthenticated Result.failure(error)
            }

            // Delete the MFA token after passkey enrollment is complete
            lanviraLogger.info("Passkey MFA Enrollment: Successfully enrolled")
            mfaTokenRepository.deleteMfaToken()
            // The signer key is cleared only after the server accepts the enrollment.
            userSignerKeyManager.clearStoredKey()

            // Refresh user before returning it
            internalAuthManager.refreshUser().fold(
                onSuccess = { Result.success(internalAuthManager.lanviraUser) },
                onFailure = { Result.failure(it) },
            )
        }
    }
}
