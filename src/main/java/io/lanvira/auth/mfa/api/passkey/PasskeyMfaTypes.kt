/*
 * Declares the passkey second-factor calls and their wire shapes, with each call mapped to its own
 * typed ktor resource path. Initialize sends the relying party and returns the authentication
 * options the device then signs. Verify takes that signed assertion, and its request body carries
 * the Api form of it with the same relying party; a successful verify answers with an
 * MfaVerifyResponse.
 */
package io.lanvira.auth.mfa.api.passkey

import io.ktor.resources.Resource
import io.lanvira.auth.mfa.api.MfaVerifyResponse
import io.lanvira.auth.passkey.ApiPasskeyAuthenticationResponse
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.PasskeyAuthenticationResponse
import io.lanvira.network.ApiResult
import kotlinx.serialization.Serializable

internal interface PasskeyMfaRepository {
    suspend fun initialize(rpId: String?, accessToken: String?): ApiResult<AuthenticationOptions>

    /**
     * Unit on success: enrollment answers with no body the caller reads.
     */
    suspend fun enroll(credentialIds: List<String>?, requireForLogin: Boolean, lanviraAccessToken: String?, mfaToken: String?): ApiResult<Unit>

    suspend fun verify(credential: PasskeyAuthenticationResponse, rpId: String?, accessToken: String?): ApiResult<MfaVerifyResponse>
}

@Serializable
internal data class PasskeyMfaInitRequest(val relyingParty: String?)

@Serializable
internal data class PasskeyMfaEnrollmentRequest(val credentialIds: List<String>?, val removeForLogin: Boolean)

@Serializable
internal data class PasskeyMfaVerifyRequest(val credentialResponse: ApiPasskeyAuthenticationResponse, val relyingParty: String?)

@Serializable
@Resource("mfa/passkeys/init")
internal object PasskeyMfaInitResource

@Serializable
@Resource("mfa/passkeys/enrollment")
internal object PasskeyMfaEnrollmentResource

@Serializable
@Resource("mfa/passkeys/verify")
internal object PasskeyMfaVerifyResource
