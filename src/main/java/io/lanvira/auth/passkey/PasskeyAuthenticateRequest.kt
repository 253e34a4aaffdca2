/*
 * Request body for kotlinx.serialization that pairs an authentication response with its challenge
 * and relying party, using snake_case JSON names.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PasskeyAuthenticateRequest(
    @SerialName("authenticator_response")
    val authenticatorResponse: ApiPasskeyAuthenticationResponse,
    val challenge: String,
    @SerialName("relying_party")
    val relyingParty: String
)
