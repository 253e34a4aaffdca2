package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.internal.InternalLanviraUser
import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.persistence.InternalAuthSessionTokens
import io.lanvira.auth.session.RawAuthSessionResponse

/**
 * A sign-in or refresh answer as the session manager acts on it.
 */
public data class AuthSessionResponse(
    val user: InternalLanviraUser?,
    val sessionUpdateAction: SessionUpdateAction,
    val loginMethod: LoginMethod,
)

public data class AuthSessionResponseTokens(
    val token: String,
    val refreshToken: String,
    val identityToken: String?,
)

/**
 * What to do with the session: Set new tokens, Ignore (keep the current ones where the answer
 * has none) or Clear (log out).
 */
public sealed class SessionUpdateAction {
    public data class Set(val authSessionResponseTokens: AuthSessionResponseTokens) : SessionUpdateAction()

    public data class Ignore(
        val accessToken: String?,
        val refreshToken: String?,
        val identityToken: String?,
    ) : SessionUpdateAction()

    public data object Clear : SessionUpdateAction()
}

public interface MapRawAuthSessionResponseToAuthSessionResponse {
    operator fun invoke(rawAuthSessionResponse: RawAuthSessionResponse, loginMethod: LoginMethod): AuthSessionResponse
}

/**
 * Writes a session's tokens for the session store and reads them back (null for text that is not
 * a stored session).
 */
public interface InternalAuthSessionSerializer {
    fun serialize(internalAuthSession: InternalAuthSession): String

    fun deserializeOrNull(json: String): InternalAuthSessionTokens?
}
