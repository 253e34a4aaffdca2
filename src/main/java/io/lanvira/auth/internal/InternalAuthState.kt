package io.lanvira.auth.internal

/**
 * The session state behind AuthState: Authenticated carries the session.
 */
public sealed class InternalAuthState {
    /**
     * Settled: signed in with a checked session, or signed out. NotReady and
     * AuthenticatedUnverified (a stored session not yet checked) still wait for a restore.
     */
    fun hasBeenDetermined(): Boolean = this is Authenticated || this is Unauthenticated

    public data object NotReady : InternalAuthState()

    public data object AuthenticatedUnverified : InternalAuthState()

    public data class Authenticated(val session: InternalAuthSession) : InternalAuthState()

    public data object Unauthenticated : InternalAuthState()
}

