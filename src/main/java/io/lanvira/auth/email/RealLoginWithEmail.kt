/*
 * Runs email one-time-code flows: sending a code through AuthRepository, then login, link, update,
 * unlink and transfer through InternalAuthManager. A successful sendCode remembers the address so
 * that login and link can omit it. Update, unlink and transfer always take the address explicitly.
 * Outcomes are returned as Result values, and send failures and transfer outcomes are also logged.
 */
package io.lanvira.auth.email

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.TransferType
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.otp.OtpRequestType
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import me.tatarka.inject.annotations.Inject

/**
 * Implementation of [LoginWithEmail] interface that manages the email OTP flow.
 */
@Inject
internal class RealLoginWithEmail(
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager,
    private val lanviraLogger: LanviraLogger
) : LoginWithEmail {

    /**
     * Address of the last successful sendCode; it stays null until a send succeeds, is replaced by
     * each later success and is never cleared in this class.
     */
    private var emailOtpSentTo: String? = null

    override suspend fun sendCode(email: String): Result<Unit> {
        val result = authRepository.sendOtp(OtpRequestType.Email(email)).toResult()

        // Only a successful send updates the remembered address, so a failed send to a new address
        // keeps the earlier one.
        if (result.isSuccess) {
            emailOtpSentTo = email
        }
        result.onFailure { e ->
            lanviraLogger.error("Error sending OTP: ${e.message}")
        }
        return result
    }

    override suspend fun loginWithCode(code: String, email: String?): Result<LanviraUser> {
        // An explicit email takes priority over the remembered one, and with neither the call
        // fails before any login request. For example, sendCode("a@x") followed by
        // loginWithCode("123", null) logs in with a@x.
        val emailToUse = email ?: emailOtpSentTo
            ?: return Result.failure(
                AuthenticationException(
                    message = "Email address not specified.",
                    
                )
            )

        return internalAuthManager.login(LoginType.Email(emailToUse, code))
    }

    override suspend fun linkWithCode(code: String, email: String?): Result<LanviraUser> {
        val emailToUse = email ?: emailOtpSentTo
        ?: return Result.failure(
            AuthenticationException(
                message = "Email address not specified.",
            )
        )

        val linkParams = LinkType.Email(emailToUse, code)
        return internalAuthManager.linkAccount(linkParams)
    }

     override suspend fun updateWithCode(code: String, email: String): Result<Unit> =
        internalAuthManager.updateAccount(LoginType.Email(email, code))

    /**
     * Unlinking is the only operation here wrapped in ensureAuthenticated.
     */
    override suspend fun unlink(email: String): Result<LanviraUser> =
        internalAuthManager.ensureAuthenticated {
            internalAuthManager.unlink(UnlinkAccountType.Email(email))
        }

    override suspend fun transferWithCode(nonce: String, code: String, email: String): Result<LanviraUser> {
        val result = internalAuthManager.transferAccount(
            TransferType.Email(
                emailAddress = email, code = code, nonce = nonce
            )
        )
        if (result.isSuccess) {
            lanviraLogger.internal("Email transfer: Succeeded")
        }
        result.onFailure { error ->
            lanviraLogger.error("Email transfer: Failed - ${error.message}")
        }

        return result
    }
}
