package io.lanvira.auth

import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.session.internal.SessionUpdateAction
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex
import me.tatarka.inject.annotations.Inject

/**
 * Refreshes a session's tokens (RealInternalAuthManager); concurrent refreshes of one token pair
 * share a single request.
 */
public interface AuthRefreshService {
    suspend fun refreshSession(accessToken: String, refreshToken: String, loginMethod: LoginMethod): ApiResult<AuthSessionResponse>
}

/**
 * The token pair a refresh was made with (the key of RealAuthRefreshService.tasks).
 */
internal data class AuthTokens(val accessToken: String, val refreshToken: String)

/**
 * HTTP statuses of a refresh the service rejected for good: that result stays cached for its token
 * pair, so the same dead tokens are not sent again.
 */
internal val SESSION_REFRESH_CACHEABLE_CODES: Set<Int> = setOf(401, 403)

@Inject
internal class RealAuthRefreshService(
    internal val authRepository: AuthRepository,
    internal val lanviraLogger: LanviraLogger,
) : AuthRefreshService {
    internal val mutex = Mutex()
    internal val tasks: MutableMap<AuthTokens, Deferred<ApiResult<AuthSessionResponse>>> = mutableMapOf()

    override suspend fun refreshSession(accessToken: String, refreshToken: String, loginMethod: LoginMethod): ApiResult<AuthSessionResponse> =
        refreshSessionLocked(accessToken, refreshToken, loginMethod)

    /**
     * The access token a refresh response hands out: the new one for "set", the one it carries (if
     * any) for "ignore", none for "clear".
     */
    internal fun getAccessToken(response: AuthSessionResponse): String? =
        when (val action = response.sessionUpdateAction) {
            is SessionUpdateAction.Set -> action.authSessionResponseTokens.token
            is SessionUpdateAction.Ignore -> action.accessToken
            SessionUpdateAction.Clear -> null
        }

    internal fun getRefreshToken(response: AuthSessionResponse): String? =
        when (val action = response.sessionUpdateAction) {
            is SessionUpdateAction.Set -> action.authSessionResponseTokens.refreshToken
            is SessionUpdateAction.Ignore -> action.refreshToken
            SessionUpdateAction.Clear -> null
        }
}
