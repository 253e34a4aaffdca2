package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * Runs calls that may need a second factor (RealMfaManager): when the service asks for MFA, the
 * app's listener is told, and the call is retried once the app resumes the blocked actions.
 */
public interface MfaManager {
    suspend fun <T> withMfaHandling(
        operation: suspend (String?) -> T,
        isPromptForMfaError: (T) -> Boolean,
        mapMfaError: (Throwable) -> T,
    ): T

    fun resumeBlockedActions(mfaError: Throwable?)

    fun setConfig(config: MfaConfig?)
}

/**
 * The app's MFA settings: who to tell when MFA is required, and how long a blocked call waits.
 */
public data class MfaConfig(
    val listener: MfaListener,
    val timeout: Duration = 5.minutes,
)

public fun interface MfaListener {
    fun onMfaRequired(user: LanviraUser)
}

/**
 * The app-facing MFA control (RealLanviraMfa).
 */
public interface LanviraMfa {
    fun resumeBlockedActions(mfaError: Throwable? = null)

    fun setConfig(config: MfaConfig?)
}

internal class RealLanviraMfa(private val lazyMfaManager: Lazy<MfaManager>) : LanviraMfa {
    override fun resumeBlockedActions(mfaError: Throwable?) = lazyMfaManager.value.resumeBlockedActions(mfaError)

    override fun setConfig(config: MfaConfig?) = lazyMfaManager.value.setConfig(config)
}

/**
 * The service asked for a (new) MFA verification.
 */
public object MfaRequiredOrInvalidException : Exception("MFA verification is required.")

/**
 * The service's and the embedded-wallet page's error codes that mean "verify MFA first".
 */
public val lanviraPromptForMfaErrorCodes: Set<String> = setOf("mfa_verification_required", "mfa_token_invalid")

/**
 * The user's second factors.
 */
public interface LanviraUserMfa {
    val sms: MfaSms
    val totp: MfaTotp
    val passkeys: MfaPasskeys
}

internal class RealLanviraUserMfa(
    override val sms: MfaSms,
    override val totp: MfaTotp,
    override val passkeys: MfaPasskeys,
) : LanviraUserMfa

public interface MfaSms {
    val enroll: MfaSmsEnrollment
    val verify: MfaSmsVerification

    suspend fun unenroll(): Result<LanviraUser>
}

public interface MfaSmsEnrollment {
    suspend fun sendCode(phoneNumber: String): Result<Unit>

    suspend fun submit(code: String, phoneNumber: String): Result<LanviraUser>
}

public interface MfaSmsVerification {
    suspend fun sendCode(): Result<Unit>

    suspend fun submit(code: String): Result<Unit>
}

public interface MfaTotp {
    val enroll: MfaTotpEnrollment
    val verify: MfaTotpVerification

    suspend fun unenroll(): Result<LanviraUser>
}

public interface MfaTotpEnrollment {
    suspend fun generateSecret(): Result<TotpSecret>

    suspend fun submit(code: String): Result<LanviraUser>
}

public interface MfaTotpVerification {
    suspend fun submit(code: String): Result<Unit>
}

public data class TotpSecret(val secret: String, val authUrl: String)

public interface MfaPasskeys {
    val enroll: MfaPasskeysEnrollment
    val verify: MfaPasskeysVerification

    suspend fun unenroll(removeForLogin: Boolean): Result<LanviraUser>
}

public interface MfaPasskeysEnrollment {
    suspend fun submit(credentialIds: List<String>): Result<LanviraUser>
}

public interface MfaPasskeysVerification {
    suspend fun submit(relyingParty: String): Result<Unit>
}
