package io.lanvira.auth.internal

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LoginType
import io.lanvira.auth.passkey.PasskeyAuthenticateRequest
import io.lanvira.auth.passkey.toApiFormat
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import me.tatarka.inject.annotations.Inject

@Inject
class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
) : AuthRepository {

    // Posts the signed passkey assertion and returns the raw response body.
    private suspend fun authenticatePasskeyAuthentication(
        loginType: LoginType.PasskeyAuthentication,
    ): ApiResult<String> {
        val path = apiPath(loginType)

        // The challenge and relying party are sent with the assertion so the server can check it
        // against what it issued.
        val body = PasskeyAuthenticateRequest(
            authenticationResponse = loginType.credential.toApiFormat(),
            challenge = loginType.challenge,
            relyingParty = loginType.relyingParty,
        )

        // Sent with AuthType.None because the caller has no session yet; the passkey assertion in
        // the body is the credential.
        return ktorWrapper.postResult(
            resource = AuthenticateResource(path),
            body = body,
            authType = AuthType.None,
        )
    }
}
