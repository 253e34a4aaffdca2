/*
 * Declares the app-facing auth entry point: the current AuthState as a StateFlow, snapshot
 * properties, one login object per sign-in method, and suspend calls that restore, refresh or end
 * the session.
 */
package io.lanvira.auth

import io.lanvira.auth.customAuth.LoginWithCustomAuth
import io.lanvira.auth.email.LoginWithEmail
import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.oAuth.LoginWithOAuth
import io.lanvira.auth.passkey.LoginWithPasskey
import io.lanvira.auth.siwe.LoginWithSiwe
import io.lanvira.auth.siws.LoginWithSiws
import io.lanvira.auth.sms.LoginWithSms
import kotlinx.coroutines.flow.StateFlow

/**
 * The session side of the SDK (RealLanviraAuth): the auth state, the signed-in user, logout and
 * the sign-in methods.
 */
public interface LanviraAuth {
    val authStateUpdates: StateFlow<AuthState>
    val isReady: Boolean
    val user: LanviraUser?

    val sms: LoginWithSms
    val email: LoginWithEmail
    val customAuth: LoginWithCustomAuth
    val siwe: LoginWithSiwe
    val siws: LoginWithSiws
    val oAuth: LoginWithOAuth
    val passkey: LoginWithPasskey

    suspend fun getAuthState(): AuthState

    suspend fun onNetworkRestored()

    suspend fun hasPersistedAuthCredentials(): Boolean

    suspend fun logout()

    suspend fun awaitInitializationComplete()

    suspend fun refreshSessionIfNeeded(): Result<InternalAuthSession>

    /**
     * The block receives an InternalAuthSession, and its Result type becomes the call's own, so
     * work that needs a session is written inside it.
     */
    suspend fun <T> ensureAuthenticated(onAuthenticated: suspend (InternalAuthSession) -> Result<T>): Result<T>
}
