package io.lanvira.auth.internal

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LoginType
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.session.internal.MapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import io.lanvira.network.AuthType
import io.lanvira.network.KtorWrapper
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
    private val lanviraLogger: LanviraLogger,
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
    private val mapRawAuthSessionResponseToAuthSessionResponse: MapRawAuthSessionResponseToAuthSessionResponse,
) : AuthRepository {
    override suspend fun authenticate(loginType: LoginType): ApiResult<AuthSessionResponse> {
        // The two passkey types are routed to their own helpers instead of the generic post of
        // requestBody() to apiPath(). Every other type shares that one path with no auth token
        // attached.
        val authenticateResponse: ApiResult<String> =
            if (loginType is LoginType.PasskeyRegistration) {
                authenticatePasskeyRegistration(loginType)
            } else if (loginType is LoginType.PasskeyAuthentication) {
                authenticatePasskeyAuthentication(loginType)
            } else {
                // Every other login type posts its request body to its own authenticate endpoint
                ktorWrapper.postResult(
                    AuthenticateResource(loginType.apiPath()),
                    loginType.requestBody(),
                    authType = AuthType.None,
                )
            }

        // The raw result goes to conversion whether it succeeded or failed, paired with the login
        // method derived from the same loginType.
        return convertAuthResponseToInternalSession(
            authenticateResponse,
            loginType.toLoginMethod(),
        )
    }
}
