/*
 * Enrolls the signed-in user in TOTP MFA in two steps: request a secret, then submit a code for
 * it. Both steps run inside ensureAuthenticated to obtain a session access token. Only secret
 * generation also goes through the MFA manager's withMfaHandling, which supplies an MFA token.
 * Repository failures are logged and returned unchanged as Result failures.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import io.lanvira.wallet.UserSignerKeyManager
import me.tatarka.inject.annotations.Inject

/**
 * The MfaManager is held as Lazy and resolved only when generateSecret first runs.
 */
@Inject
internal class RealMfaTotpEnrollment(
    private val internalAuthManager: InternalAuthManager,
    private val totpMfaRepository: TotpMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val userSignerKeyManager: UserSignerKeyManager,
    private val lanviraLogger: LanviraLogger,
    private val lazyMfaManager: Lazy<MfaManager>
) : MfaTotpEnrollment {

    /**
     * On success, the response's totpSecret and totpAuthUrl are wrapped in a TotpSecret; neither
     * value is written to the logs.
     */
    override suspend fun generateSecret(): Result<TotpSecret> {
        lanviraLogger.info("TOTP MFA Enrollment: Generating TOTP secret")
        return internalAuthManager.ensureAuthenticated { session ->
            lazyMfaManager.value.withMfaHandling { mfaToken ->
                totpMfaRepository.initialize(session.accessToken, mfaToken).toResult()
                    .fold(
                        onSuccess = { response ->
                            lanviraLogger.info("TOTP MFA Enrollment: Secret generation successful")
                            lanviraLogger.internal("TOTP MFA Enrollment: Secret and AuthUrl received")
                            Result.success(TotpSecret(response.totpSecret, response.totpAuthUrl))
                        },
                        onFailure = { error ->
                            lanviraLogger.error("TOTP MFA Enrollment: Failed to generate secret - ${error.message}")
                            Result.failure(error)
                        }
                    )
            }
        }
    }

    override suspend fun submit(code: String): Result<LanviraUser> {
        lanviraLogger.info("TOTP MFA Enrollment: Submitting verification code")
        // After enrollment succeeds, the stored MFA token and signer key are cleared before
        // refreshUser runs. The user is read only if the refresh succeeds, and a refresh failure
        // is returned with the token and key already cleared.
        return internalAuthManager.ensureAuthenticated { session ->
            totpMfaRepository.enroll(code, session.accessToken).toResult()
                .fold(
                    onSuccess = {
                        lanviraLogger.info("TOTP MFA Enrollment: Successfully enrolled")
                        mfaTokenRepository.deleteMfaToken()
                        userSignerKeyManager.clearStoredKey()
                        internalAuthManager.refreshUser().map { internalAuthManager.lanviraUser }
                    },
                    onFailure = { error ->
                        lanviraLogger.error("TOTP MFA Enrollment: Failed - ${error.message}")
                        Result.failure(error)
                    }
                )
        }
    }
}
