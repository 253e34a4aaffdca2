package io.lanvira.auth

/**
 * The app-facing sign-in state (LanviraImpl.authState). NotReady until the SDK has looked for a
 * prior session; AuthenticatedUnverified while a stored session could not yet be checked (no
 * network); Authenticated with the signed-in user; Unauthenticated otherwise.
 */
public sealed class AuthState {
    public data object NotReady : AuthState()

    public data class AuthenticatedUnverified(val value: Unit) : AuthState()

    public data class Authenticated(val user: LanviraUser) : AuthState()

    public data object Unauthenticated : AuthState()
}
