package io.lanvira.auth.customAuth

import io.lanvira.auth.LanviraUser

/**
 * Sign-in with the app's own JWT: the token provider gives a fresh token whenever the SDK signs in
 * (also to renew the session).
 */
public interface LoginWithCustomAuth {
    fun setTokenProvider(tokenProvider: suspend () -> String?)

    suspend fun loginWithCustomAccessToken(): Result<LanviraUser>
}

public class CustomAuthException(message: String) : Exception(message)
