/*
 * Declares the authenticator-app second-factor calls. Init returns a secret and its authenticator
 * URL for the user to add. Enroll and verify each post one TotpCodeRequest to their own resource,
 * and unenroll needs an MFA token. Unlike the SMS calls, the access token is not nullable here, so
 * the caller must already hold one.
 */
package io.lanvira.auth.mfa.api.totp

import io.ktor.resources.Resource
import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.session.LanviraUserResponse
import io.lanvira.network.ApiResult
import kotlinx.serialization.Serializable

internal interface TotpMfaRepository {
    suspend fun initialize(accessToken: String, mfaToken: String?): ApiResult<TotpInitResponse>

    suspend fun enroll(code: String, accessToken: String): ApiResult<LanviraUserResponse>

    suspend fun unenroll(accessToken: String, mfaToken: String): ApiResult<Unit>

    suspend fun verify(code: String, accessToken: String): ApiResult<MfaVerifyResponse>
}

@Serializable
internal data class TotpInitResponse(val totpSecret: String, val totpAuthUrl: String)

@Serializable
internal data class TotpCodeRequest(val code: String)

@Serializable
@Resource("mfa/totp/init")
internal object TotpInitResource

@Serializable
@Resource("mfa/totp/enroll")
internal object TotpEnrollResource

@Serializable
@Resource("mfa/totp/unenroll")
internal object TotpUnenrollResource

@Serializable
@Resource("mfa/totp/verify")
internal object TotpVerifyResource
