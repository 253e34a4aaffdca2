package io.lanvira.network

/**
 * How a request authenticates: None sends no Authorization header, Authorization sends
 * "Bearer <accessToken>" (KtorWrapper.addAdditionalHeaders).
 */
public sealed class AuthType {
    public data object None : AuthType()

    public data class Authorization(val accessToken: String) : AuthType()
}
