package io.lanvira.auth.internal

import kotlinx.serialization.Serializable

/**
 * How the session was made; stored with its tokens, since a custom-token session is renewed by
 * signing in again rather than by refresh.
 */
@Serializable
public enum class LoginMethod {
    CustomAccessToken,
    Sms,
    Email,
    Siwe,
    Siws,
    Oauth,
    Passkey,
}
