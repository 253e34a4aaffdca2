/*
 * Declares the SMS second-factor calls, the bodies they send and the typed ktor resource paths
 * they post to. A code is first requested through init, naming the action, and is then submitted
 * either to enroll, which answers with the updated user, or to verify, which answers with an
 * MfaVerifyResponse. Unenroll sends only the tokens.
 */
package io.lanvira.auth.mfa.api.sms

import io.ktor.resources.Resource
import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.network.ApiResult
import kotlinx.serialization.Serializable

internal interface SmsMfaRepository {
    suspend fun initialize(phoneNumber: String?, accessToken: String?, mfaToken: String?): ApiResult<Unit>

    suspend fun enroll(phoneNumber: String?, code: String?, accessToken: String?): ApiResult<LanviraUserResponse>

    suspend fun unenroll(accessToken: String?, mfaToken: String?): ApiResult<Unit>

    suspend fun verify(code: String?, accessToken: String?): ApiResult<MfaVerifyResponse>
}

/**
 * action is "enroll" (with the phone number to enrol) or "verify".
 */
@Serializable
internal data class SmsMfaInitRequest(val action: String, val phoneNumber: String?)

/**
 * Enroll sends the code together with the phone number it was sent to.
 */
@Serializable
internal data class SmsMfaEnrollRequest(val code: String?, val phoneNumber: String?)

@Serializable
internal data class SmsMfaVerifyRequest(val code: String?)

@Serializable
@Resource("mfa/sms/init")
internal object SmsMfaInitResource

@Serializable
@Resource("mfa/sms/enroll")
internal object SmsMfaEnrollResource

@Serializable
@Resource("mfa/sms/unenroll")
internal object SmsMfaUnenrollResource

@Serializable
@Resource("mfa/sms/verify")
internal object SmsMfaVerifyResource
