/*
 * Presents the public authentication interface by forwarding calls to an internal auth manager and
 * state repository, and converts internal auth states into public AuthState values. Internal state
 * changes are mapped on a main-thread coroutine scope and shared eagerly as a StateFlow, which
 * starts as NotReady. The login methods are injected and exposed as given. Logout clears the
 * analytics id, the stored signer key, the session and the MFA token, one after another.
 */
package io.lanvira.auth

import io.lanvira.analytics.ClientAnalyticsIdRepository
import io.lanvira.auth.customAuth.LoginWithCustomAuth
import io.lanvira.auth.email.LoginWithEmail
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.internal.InternalAuthState
import io.lanvira.auth.internal.InternalAuthStateRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.auth.oAuth.LoginWithOAuth
import io.lanvira.auth.passkey.LoginWithPasskey
import io.lanvira.auth.siwe.LoginWithSiwe
import io.lanvira.auth.siws.LoginWithSiws
import io.lanvira.auth.sms.LoginWithSms
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.UserSignerKeyManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealLanviraAuth(
    private val internalAuthStateRepository: InternalAuthStateRepository,
    private val internalAuthManager: InternalAuthManager,
    private val clientAnalyticsIdRepository: ClientAnalyticsIdRepository,
    private val lanviraLogger: LanviraLogger,
    private val mfaTokenRepository: MfaTokenRepository,
    override val sms: LoginWithSms,
    override val email: LoginWithEmail,
    override val customAuth: LoginWithCustomAuth,
    override val siwe: LoginWithSiwe,
    override val siws: LoginWithSiws,
    override val oAuth: LoginWithOAuth,
    override val passkey: LoginWithPasskey,
    private val userSignerKeyManager: UserSignerKeyManager,
) : LanviraAuth {
    /**
     * SupervisorJob stops a failing child from cancelling the whole scope, and Main.immediate runs
     * collection at once when the caller is already on the main thread.
     */
    private val scope =
        CoroutineScope(
            SupervisorJob() +
                Dispatchers
                    .Main
                    .immediate,
        )

    /**
     * Eager sharing starts collecting at construction, so the value tracks the repository even
     * when nobody subscribes; it reads NotReady until the first mapped emission.
     */
    override val authStateUpdates: StateFlow<AuthState> =
        internalAuthStateRepository.internalAuthState
            .map { state ->
                this.toAuthState(state)
            }.stateIn(
                scope = scope,
                started = SharingStarted.Eagerly,
                initialValue = AuthState.NotReady,
            )

    /**
     * Returns true for every state except NotReady, so Unauthenticated also counts as ready.
     */
    override val isReady: Boolean
        get() = internalAuthStateRepository.currentAuthState !is InternalAuthState.NotReady

    /**
     * The user comes from the manager only in the Authenticated state; AuthenticatedUnverified and
     * every other state give null.
     */
    override val user: LanviraUser?
        get() =
            when (internalAuthStateRepository.currentAuthState) {
                is InternalAuthState.Authenticated -> internalAuthManager.lanviraUser
                else -> null
            }

    /**
     * Unlike isReady and user, which read the state straight away, this reads it only after the
     * manager reports that initialization is complete.
     */
    override suspend fun getAuthState(): AuthState {
        internalAuthManager.awaitInitializationComplete()
        return this.toAuthState(internalAuthStateRepository.currentAuthState)
    }

    override suspend fun onNetworkRestored() {
        val initialAuthState = internalAuthStateRepository.currentAuthState

        // Once hasBeenDetermined is true, a network event does not try to restore the prior
        // session again.
        if (initialAuthState.hasBeenDetermined()) {
            lanviraLogger.debug("Received network restored event, but auth state has already been determined. No op.")
            return
        }

        internalAuthManager.restorePriorSessionIfNeeded()
    }

    override suspend fun hasPersistedAuthCredentials(): Boolean = internalAuthManager.hasPersistedAuthCredentials()

    override suspend fun logout() {
        clientAnalyticsIdRepository.clearClientAnalyticsId()
        userSignerKeyManager.clearStoredKey()
        internalAuthManager.logout()
        mfaTokenRepository.deleteMfaToken()
    }

    override suspend fun awaitInitializationComplete() {
        internalAuthManager.awaitInitializationComplete()
    }

    override suspend fun refreshSessionIfNeeded(): Result<InternalAuthSession> = internalAuthManager.refreshSessionIfNeeded()

    override suspend fun <T> ensureAuthenticated(onAuthenticated: suspend (InternalAuthSession) -> Result<T>): Result<T> =
        internalAuthManager.ensureAuthenticated(onAuthenticated)

    /**
     * For Authenticated, the user is read from the manager when the mapping runs, not from the
     * state object; AuthenticatedUnverified carries only Unit.
     */
    private fun toAuthState(internalAuthState: InternalAuthState): AuthState {
        return when (internalAuthState) {
            InternalAuthState.NotReady -> {
                AuthState.NotReady
            }

            InternalAuthState.AuthenticatedUnverified -> {
                AuthState.AuthenticatedUnverified(Unit)
            }

            is InternalAuthState.Authenticated ->
                AuthState.Authenticated(
                    user = internalAuthManager.lanviraUser,
                )

            InternalAuthState.Unauthenticated -> {
                AuthState.Unauthenticated
            }
        }
    }
}
