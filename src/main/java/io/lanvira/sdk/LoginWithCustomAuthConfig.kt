package io.lanvira.sdk

/**
 * For apps that sign users in with their own JWTs: tokenProvider returns the app's current access
 * token, or null when nobody is signed in.
 */
data class LoginWithCustomAuthConfig(
    val tokenProvider: suspend () -> String?,
)
