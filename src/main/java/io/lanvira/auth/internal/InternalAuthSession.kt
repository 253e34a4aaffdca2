package io.lanvira.auth.internal

/**
 * The signed-in session: the user and the tokens the service issued, and how the user signed in.
 */
public data class InternalAuthSession(
    val user: InternalLanviraUser,
    val accessToken: String,
    val refreshToken: String,
    val identityToken: String?,
    val loginMethod: LoginMethod,
)
