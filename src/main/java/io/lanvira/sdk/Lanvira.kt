package io.lanvira.sdk

import io.lanvira.auth.AuthState
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.customAuth.LoginWithCustomAuth
import io.lanvira.auth.email.LoginWithEmail
import io.lanvira.auth.mfa.LanviraMfa
import io.lanvira.auth.oAuth.LoginWithOAuth
import io.lanvira.auth.passkey.LoginWithPasskey
import io.lanvira.auth.siwe.LoginWithSiwe
import io.lanvira.auth.siws.LoginWithSiws
import io.lanvira.auth.sms.LoginWithSms
import io.lanvira.network.NetworkStateManager
import kotlinx.coroutines.flow.StateFlow

/**
 * The SDK as an app holds it (LanviraImpl): the session, its user and the sign-in methods.
 */
public interface Lanvira {
    val networkStateManager: NetworkStateManager

    @Deprecated("It's no longer required to check ready state prior to checking the user's AuthState anymore. Instead, users should use \"suspend fun getAuthState(): AuthState\"")
    val isReady: Boolean

    val authState: StateFlow<AuthState>
    val user: LanviraUser?

    val sms: LoginWithSms
    val email: LoginWithEmail
    val customAuth: LoginWithCustomAuth
    val siwe: LoginWithSiwe
    val siws: LoginWithSiws
    val oAuth: LoginWithOAuth
    val passkey: LoginWithPasskey
    val mfa: LanviraMfa

    /**
     * Waits until the SDK has settled the session at start, then gives its state.
     */
    suspend fun getAuthState(): AuthState

    suspend fun getUser(): LanviraUser?

    suspend fun awaitReady()

    suspend fun hasPersistedAuthCredentials(): Boolean

    suspend fun onNetworkRestored()

    suspend fun logout()
}
