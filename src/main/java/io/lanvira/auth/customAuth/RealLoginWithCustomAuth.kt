/*
 * Logs a user in with an access token from a suspend provider the caller registers, passing it to
 * InternalAuthManager as a CustomAccessToken login. setTokenProvider must be called before
 * loginWithCustomAccessToken. The provider is kept here and also handed to the manager.
 */
package io.lanvira.auth.customAuth

import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealLoginWithCustomAuth(
    private val internalAuthManager: InternalAuthManager,
) : LoginWithCustomAuth {

    private var tokenProvider: (suspend () -> String?)? = null

    override fun setTokenProvider(tokenProvider: suspend () -> String?) {
        this.tokenProvider = tokenProvider
        internalAuthManager.setTokenProvider(tokenProvider)
    }

    override suspend fun loginWithCustomAccessToken(): Result<LanviraUser> {
        val tknProvider = this.tokenProvider ?: return Result.failure(
            CustomAuthException("Token provider must be set before calling loginWithCustomAccessToken."),
        )

        // The provider is called again on each login attempt; a null token ends the attempt as a
        // failure without contacting the manager.
        val accessToken = tknProvider()
            ?: return Result.failure(
                CustomAuthException("Access token retrieved from token provider is null, logging user out."),
            )

        return internalAuthManager.login(LoginType.CustomAccessToken(accessToken))
    }
}
