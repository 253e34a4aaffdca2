/*
 * Turns a raw backend auth response into an AuthSessionResponse, deciding from its
 * sessionUpdateAction string how the stored session tokens should change. The action is matched
 * without regard to case. "set" needs both an access token and a refresh token; a missing token
 * pair or an unrecognized action falls back to Clear and logs an error. The user is converted
 * through toInternalLanviraUser.
 */
package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.session.RawAuthSessionResponse
import io.lanvira.logging.LanviraLogger
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealMapRawAuthSessionResponseToAuthSessionResponse(
    private val logger: LanviraLogger,
) : MapRawAuthSessionResponseToAuthSessionResponse {
    override fun invoke(
        rawAuthSessionResponse: RawAuthSessionResponse,
        loginMethod: LoginMethod,
    ): AuthSessionResponse {
        // Computed up front but read only by the "set" branch.
        val sessionTokens = rawAuthSessionResponse.toAuthSessionResponseTokensOrNull()
        // For example, action "SET" with token "a" and an empty refresh token yields no token
        // pair, so the result is Clear plus an error log. "Ignore" passes the raw tokens through
        // unchecked, even when they are null.
        val tokenInfo =
            when (rawAuthSessionResponse.sessionUpdateAction.lowercase()) {
                "ignore" ->
                    SessionUpdateAction.Ignore(
                        accessToken = rawAuthSessionResponse.token,
                        refreshToken = rawAuthSessionResponse.refreshToken,
                        identityToken = rawAuthSessionResponse.identityToken,
                    )

                "set" ->
                    if (sessionTokens == null) {
                        logger.error("Lanvira backend failed to return session tokens. Please reach out to customer support.")
                        SessionUpdateAction.Clear
                    } else {
                        SessionUpdateAction.Set(sessionTokens)
                    }

                "clear" -> SessionUpdateAction.Clear
                else -> {
                    logger.error("Unexpected session update action received. Please reach out to customer support.")
                    SessionUpdateAction.Clear
                }
            }

        // user is null when the response has none. loginMethod always comes from the
        // caller, not the response.
        return AuthSessionResponse(
            user = rawAuthSessionResponse.user?.toInternalLanviraUser(),
            sessionUpdateAction = tokenInfo,
            loginMethod = loginMethod,
        )
    }

    /**
     * Only the access and refresh tokens must be non-empty; the identity token is copied as is and
     * may be null.
     */
    private fun RawAuthSessionResponse.toAuthSessionResponseTokensOrNull(): AuthSessionResponseTokens? =
        if (!this.token.isNullOrEmpty() && !this.refreshToken.isNullOrEmpty()) {
            AuthSessionResponseTokens(
                token = this.token,
                refreshToken = this.refreshToken,
                identityToken = this.identityToken,
            )
        } else {
            null
        }
}
