/*
 * Sends SMS one-time codes and turns a code plus phone number into login, link, update, unlink and
 * transfer calls on the internal auth manager. sendCode remembers the number only when the send
 * succeeds, and only loginWithCode falls back to that remembered number, so calling sendCode first
 * lets login omit it. Link, update and transfer pass the given, possibly null, number through
 * unchanged.
 */
package io.lanvira.auth.sms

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
 * Real implementation of [LoginWithSms] that integrates with Lanvira's authentication system.
 * Coordinates SMS OTP delivery and verification with the authentication repository and state manager.
 */
@Inject
internal class RealLoginWithSms(
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager,
    private val lanviraLogger: LanviraLogger,
) : LoginWithSms {

    /** Stores the phone number that was used to send the OTP. Used as a fallback on code verification. */
    private var phoneNumberOtpSentTo: String? = null

    override suspend fun sendCode(phoneNumber: String): Result<Unit> =
        authRepository
            .sendOtp(
                otpRequestType = OtpRequestType.Phone(phoneNumber),
            )
            .toResult()
            .onSuccess {
                // Set only after the repository call succeeds, so a failed send leaves any earlier
                // number in place.
                phoneNumberOtpSentTo = phoneNumber
            }
            .onFailure { error ->
                lanviraLogger.error("Error sending OTP: ${error.message}")
            }

    override suspend fun loginWithCode(code: String, phoneNumber: String?): Result<LanviraUser> {
        // An explicit number wins over the remembered one; for example, sendCode("+15550100")
        // followed by loginWithCode("123456", null) logs in with +15550100.
        val pn = phoneNumber ?: phoneNumberOtpSentTo
        if (pn == null) {
            // Fails without calling the auth manager when neither an explicit nor a remembered
            // number exists.
            return Result.failure(AuthenticationException("Phone number not specified."))
        }

        val loginType = LoginType.Sms(pn, code)
        return internalAuthManager.login(loginType)
    }

    override suspend fun linkWithCode(code: String, phoneNumber: String?): Result<LanviraUser> {
        val linkType = LinkType.Sms(phoneNumber, code)
        return internalAuthManager.linkAccount(linkType)
    }

    override suspend fun updateWithCode(code: String, phoneNumber: String?): Result<Unit> {
        val loginType = LoginType.Sms(phoneNumber, code)
        return internalAuthManager.updateAccount(loginType)
    }

    override suspend fun unlink(phoneNumber: String): Result<LanviraUser> {
        // Unlike the other operations here, unlink is wrapped in ensureAuthenticated.
        return internalAuthManager.ensureAuthenticated {
            internalAuthManager.unlink(UnlinkAccountType.Sms(phoneNumber))
        }
    }

    override suspend fun transferWithCode(nonce: String, code: String, phoneNumber: String?): Result<LanviraUser> {
        val transferType = TransferType.Sms(phoneNumber, code, nonce)
        val result = internalAuthManager.transferAccount(transferType)
        result.onSuccess {
            lanviraLogger.internal("SMS transfer: Succeeded")
        }.onFailure { error ->
            lanviraLogger.error("SMS transfer: Failed - ${error.message}")
        }
        // The manager's result is returned as received; the success and failure logging does not
        // alter it.
        return result
    }
}
