/*
 * Keeps the user's auth session in the auth state repository and moves it between Unauthenticated,
 * AuthenticatedUnverified and Authenticated. At construction a background coroutine either
 * restores the persisted session or, when offline, marks it unverified and waits for the network,
 * then sets the ready flag that awaitInitializationComplete waits on. Login, refresh and
 * re-authentication answers all pass through handleAuthResponse, whose session action decides
 * whether to store new tokens, keep the old ones or log out. Every stored session goes through
 * updateAuthSession, which may then run wallet migration. Only 4xx API rejections clear
 * credentials; network and server failures keep them.
 */
package io.lanvira.auth.internal

import io.lanvira.auth.AccountTransferRequiredException
import io.lanvira.auth.AuthRefreshService
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.ConflictingUserMetadata
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraReadyStateManager
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.SessionClearedException
import io.lanvira.auth.TransferType
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.UpdateAccountType
import io.lanvira.auth.jwt.DecodeJwt
import io.lanvira.auth.persistence.InternalAuthSessionTokens
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.session.internal.AuthSessionResponseTokens
import io.lanvira.auth.session.internal.SessionUpdateAction
import io.lanvira.breadcrumbs.BreadcrumbEmitter
import io.lanvira.breadcrumbs.SessionRestoreCompleted
import io.lanvira.breadcrumbs.SessionRestoreFailed
import io.lanvira.breadcrumbs.SessionRestoreStarted
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.NoNetworkException
import io.lanvira.network.LanviraApiException
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.network.toResult
import io.lanvira.wallet.migration.WalletMigration
import io.lanvira.wallet.migration.WalletMigrationResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import me.tatarka.inject.annotations.Inject

/**
 * disableAutomaticMigration turns off the wallet migration step in updateAuthSession.
 * lanviraUserCreator is invoked once in init with this manager and its result becomes lanviraUser.
 */
@Inject
internal class RealInternalAuthManager(
    private val authRepository: AuthRepository,
    private val authStateRepository: InternalAuthStateRepository,
    private val lanviraLogger: LanviraLogger,
    private val decodeJwt: DecodeJwt,
    private val authRefreshService: AuthRefreshService,
    private val networkStateManager: NetworkStateManager,
    private val disableAutomaticMigration: Boolean,
    private val walletMigration: WalletMigration,
    private val breadcrumbEmitter: BreadcrumbEmitter,
    lanviraUserCreator: (InternalAuthManager) -> LanviraUser
) : InternalAuthManager {
    /**
     * Set by setTokenProvider and read only when a CustomAccessToken session is refreshed; while
     * it is null, such a refresh logs the user out.
     */
    private var tokenProvider: (suspend () -> String?)? = null
    override val lanviraUser: LanviraUser
    /**
     * With SupervisorJob, a failure in one launched coroutine (init restore or network collector)
     * does not cancel the other; all of them run on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes restorePriorSessionIfNeeded, so the init coroutine, the network-restored
     * collector and outside callers cannot run two restores at once.
     */
    private val restoreSessionMutex = Mutex()
    /**
     * Starts not ready; the init coroutine sets it once, and awaitInitializationComplete suspends
     * until then.
     */
    private var lanviraReadyStateManager = LanviraReadyStateManager()
    /**
     * Holds the network-restored collector so that it can cancel itself after handling an event.
     */
    private var networkUpdatesJob: Job? = null

    private companion object {
        /**
         * Compared with responseBody.code in toAccountTransferRequiredExceptionOrNull to turn a
         * server rejection into AccountTransferRequiredException.
         */
        @Deprecated("Use AccountTransferRequiredException on the client.")
        const val ACCOUNT_TRANSFER_REQUIRED_CODE = "account_transfer_required"
    }

    init {
        // lanviraUser is created before the restore coroutine starts, so it exists as soon as the
        // constructor returns.
        this.lanviraUser = lanviraUserCreator.invoke(this)
        // launch returns at once, so the constructor never waits for disk or network; callers use
        // awaitInitializationComplete to wait for this block to finish.
        scope.launch {
            // Only a confirmed disconnect takes the offline path; any other network state attempts
            // a restore, and refreshSession checks again and fails with NoNetworkException if the
            // state is disconnected by then.
            if (networkStateManager.current.isConfirmedDisconnected()) {
                lanviraLogger.debug(
                    "Lanvira initialized with no network connectivity."
                )
                handleNetworkOfflineAtInit()

            } else {
                restorePriorSessionIfNeeded()
            }

            lanviraLogger.internal("Setting lanvira ready state to true")
            // Reached after both branches, so ready does not imply Authenticated; the state may
            // also be Unauthenticated or AuthenticatedUnverified.
            lanviraReadyStateManager.setReady(true)
        }
    }

    override fun setTokenProvider(tokenProvider: suspend () -> String?) {
        this.tokenProvider = tokenProvider
    }

    override suspend fun awaitInitializationComplete() {
        lanviraReadyStateManager.awaitReady()
        lanviraLogger.internal("Lanvira is ready")
    }

    override suspend fun hasPersistedAuthCredentials(): Boolean {
        // Checks only that persisted tokens exist, not that they are still valid or that the
        // current state is Authenticated.
        return authStateRepository.loadPersistedSessionTokens() != null
    }

    /**
     * Handles the scenario where Lanvira is initialized while the network is confirmed disconnected.
     *
     * If a prior session exists, the auth state is set to AuthenticatedUnverified and a
     * subscription to network restored updates is set up. Otherwise the user is logged out.
     */
    private suspend fun handleNetworkOfflineAtInit() {
        val priorSessionTokens = authStateRepository.loadPersistedSessionTokens()
        if (priorSessionTokens != null) {
            lanviraLogger.debug(
                """A prior user session exists, but Lanvira can't verify the authenticated state of the user
until network connectivity is restored. The auth state will remain "AuthenticatedUnverified" until
connectivity is restored, at which point, Lanvira will automatically attempt to confirm
the user's authenticated state.

Alternatively, you may call Lanvira.onNetworkRestored once you determine network is restored."""
            )
            // Credentials are kept, so refreshSessionIfNeeded and refreshSession can later retry
            // from the persisted tokens through refreshSessionForAuthenticatedUnverified.
            authStateRepository.updateInternalAuthState(
                InternalAuthState.AuthenticatedUnverified
            )
            subscribeToNetworkRestoredUpdates()
            return
        }

        lanviraLogger.debug("No prior session -- setting auth state to Unauthenticated")
        // No persisted tokens means there is nothing to restore; logout sets Unauthenticated and
        // only calls the server when the previous state was Authenticated.
        logout()
    }

    /**
     * Restores the user's previous authenticated session if available.
     */
    override suspend fun restorePriorSessionIfNeeded() {
        restoreSessionMutex.withLock {
            // Checked inside the lock, so a restore that waited on the mutex sees the state the
            // earlier one left behind and stops if it reports determined.
            if (authStateRepository.internalAuthState.value.hasBeenDetermined()) {
                lanviraLogger.debug("User auth state already determined. No need to restore.")
                return
            }

            val priorSessionTokens = authStateRepository.loadPersistedSessionTokens()
            if (priorSessionTokens == null) {
                lanviraLogger.internal(
                    "No prior session to restore, setting auth state to Unauthenticated."
                )
                logout()
                return
            }

            lanviraLogger.debug("Prior session exists! Attempting to restore")
            breadcrumbEmitter.emit(SessionRestoreStarted())
            // On success nothing more is needed here, because the refresh path already stored the
            // new session through handleAuthResponse and updateAuthSession.
            val sessionRefreshResult = refreshSession(priorSessionTokens)
            val error = sessionRefreshResult.exceptionOrNull()
            if (error == null) {
                lanviraLogger.debug("Prior session successfully restored.")
                breadcrumbEmitter.emit(SessionRestoreCompleted())
                return
            } else if (error.isDefinitivelyLanviraApiResponseError()) {
                lanviraLogger.debug(
                    "Lanvira API rejected session refresh when restoring session, clearing user credentials."
                )
                breadcrumbEmitter.emit(SessionRestoreFailed(error.message ?: error.toString()))
                logout()
            } else if (error is SessionClearedException) {
                lanviraLogger.debug("Lanvira backend requested session clear during restoration. User has been logged out.")
                breadcrumbEmitter.emit(SessionRestoreFailed(error.message ?: error.toString()))

            } else {
                // Covers NoNetworkException, 5xx responses and errors without a status; the tokens
                // stay persisted, and the unverified state lets later refresh calls retry from
                // them.
                lanviraLogger.debug(
                    """
                                Session restoration failed, but not from Lanvira API rejection.
                                Updating auth state to AuthenticatedUnverified, and will not
                                clear user credentials.
                                Error: $error
                            """.trimIndent()
                )
                breadcrumbEmitter.emit(SessionRestoreFailed(error.message ?: error.toString()))
                authStateRepository.updateInternalAuthState(
                    InternalAuthState.AuthenticatedUnverified
                )
            }
        }
    }

    override suspend fun transferAccount(
        transferType: TransferType
    ): Result<LanviraUser> {
        // Each account call first obtains a usable access token, refreshing it if it has expired;
        // a refresh failure returns before any server call is made.
        val authSession = refreshSessionIfNeeded()
            .getOrElse {
                return Result.failure(it)
            }

        val transferResponseResult = authRepository
            .transfer(transferType, authSession.accessToken)
            .toResult()
            .getOrElse {
                return Result.failure(it)
            }

        // The server's user replaces the session user while the tokens stay the same;
        // updateAuthSession stores the session and may run migration, and the shared lanviraUser
        // object is returned.
        updateAuthSession(authSession.copy(user = transferResponseResult))
        return Result.success(lanviraUser)
    }


    override suspend fun linkAccount(
        linkType: LinkType
    ): Result<LanviraUser> {
        val authSession = refreshSessionIfNeeded()
            .getOrElse {
                return Result.failure(it)
            }

        val linkResponseResult = authRepository
            .link(linkType, authSession.accessToken)
            .toResult()
            .mapTransferError()
            .getOrElse {
                return Result.failure(it)
            }

        updateAuthSession(authSession.copy(user = linkResponseResult))
        return Result.success(lanviraUser)
    }

    /**
     * Updates the email address or phone number linked to the currently authenticated user on
     * Lanvira, then, once the update is successful, updates the local InternalAuthSession.
     */
    override suspend fun updateAccount(
        loginType: LoginType
    ): Result<Unit> {
        val authSession = refreshSessionIfNeeded()
            .getOrElse {
                return Result.failure(it)
            }

        // The update request carries the currently linked value as well as the new one, so it
        // fails before the server call when the session user has no such value.
        val updateAccountType = loginType.toUpdateAccountType(authSession)
            .getOrElse {
                return Result.failure(it)
            }

        val updateResponseResult = authRepository
            .update(updateAccountType, authSession.accessToken)
            .toResult()
            .getOrElse {
                return Result.failure(it)
            }

        updateAuthSession(authSession.copy(user = updateResponseResult))
        return Result.success(Unit)
    }

    override suspend fun unlink(
        accountType: UnlinkAccountType
    ): Result<LanviraUser> {
        val authSession = refreshSessionIfNeeded()
            .getOrElse {
                return Result.failure(it)
            }

        val unlinkResponseResult = authRepository
            .unlink(accountType, authSession.accessToken)
            .toResult()
            .getOrElse {
                return Result.failure(it)
            }

        updateAuthSession(authSession.copy(user = unlinkResponseResult))
        return Result.success(lanviraUser)
    }

    /**
     * Returns an AccountTransferRequiredException if the throwable is a LanviraApiException with the
     * account transfer required code and complete transferErrorData, otherwise returns null.
     */
    private fun Throwable.toAccountTransferRequiredExceptionOrNull(): AccountTransferRequiredException? {
        // Every step must match: a LanviraApiException with a body, the transfer code, transfer
        // data, a nonce and the other user. Any missing piece yields null, and the caller keeps
        // the original error.
        val error = (this as? LanviraApiException) ?: return null
        val responseBody = error.responseBody ?: return null
        if (responseBody.code != ACCOUNT_TRANSFER_REQUIRED_CODE) return null
        val transferErrorData = responseBody.transferErrorData
        
        return transferErrorData?.let { data ->
            // Now extract the nested properties from the transferErrorData
            val nonce = data.nonce ?: return null
            val otherUser = data.otherUser ?: return null
            
            // displayName comes from data.account and may be null, while nonce and otherUser are
            // required.
            AccountTransferRequiredException(
                nonce = nonce,
                conflictingUser = ConflictingUserMetadata(
                    embeddedWalletAddress = otherUser.embeddedWalletAddress,
                    farcasterEmbeddedAddress = otherUser.farcasterEmbeddedAddress,
                    displayName = data.account?.displayName,
                    oAuthUserInfo = otherUser.oAuthUserInfo
                )
            )
        }
    }

    private fun <T> Result<T>.mapTransferError(): Result<T> {
        // A successful result is returned unchanged.
        val t = this.exceptionOrNull() ?: return this
        val transferEx = t.toAccountTransferRequiredExceptionOrNull()
        return if (transferEx != null) Result.failure(transferEx) else this
    }

    private fun LoginType.toUpdateAccountType(authSession: InternalAuthSession): Result<UpdateAccountType> {
        // Only Email and Sms can be updated; every other login type fails with the same message.
        return when (this) {
            is LoginType.Email -> {
                val currentUserEmail = authSession.user.emailAddress
                    ?: return Result.failure(AuthenticationException("User must have an existing email linked to update it."))

                Result.success(UpdateAccountType.Email(currentUserEmail, this.emailAddress, this.code))
            }
            is LoginType.Sms -> {
                val currentUserPhoneNumber = authSession.user.phoneNumber
                    ?: return Result.failure(AuthenticationException("User must have an existing phone number linked to update it."))

                Result.success(UpdateAccountType.Sms(currentUserPhoneNumber, this.phoneNumber, this.code))
            }
            else -> {
                Result.failure(AuthenticationException("Email address not specified."))
            }
        }
    }

    override suspend fun login(loginType: LoginType): Result<LanviraUser> {
        // On success this returns the shared lanviraUser, not the new session.
        return internalLogin(loginType).map { lanviraUser }
    }

    /**
     * Subscribe to changes when network connectivity is restored. Typically, this is only needed
     * after Lanvira has been initialized with no network connectivity.
     */
    private fun subscribeToNetworkRestoredUpdates() {
        // collectLatest cancels a restore that is still running when another restored event
        // arrives, and restarts it for the newer event.
        networkUpdatesJob = scope.launch {
            networkStateManager.observeNetworkRestored().collectLatest {
                restorePriorSessionIfNeeded()
                // Cancelling the job ends the collection, so later restored events trigger no
                // further restores.
                networkUpdatesJob?.cancel()
            }
        }
    }

    private suspend fun internalLogin(loginType: LoginType): Result<InternalAuthSession> {
        // Failures are logged here and then classified by handleAuthResponse, which decides
        // whether to log out.
        val authSessionResponse = authRepository.authenticate(loginType).toResult()
            .onFailure {
                lanviraLogger.internal("Login failed, error: $it")
            }
        return authSessionResponse.handleAuthResponse()
    }

    /**
     * The order of checks matters. A success goes to the session action; next, a transfer-required
     * rejection is returned without logging out; only then does a 4xx rejection clear the session.
     * Example: a 401 with code account_transfer_required and full transfer data yields
     * AccountTransferRequiredException and keeps the session, while the same 401 without transfer
     * data logs the user out.
     */
    private suspend fun Result<AuthSessionResponse>.handleAuthResponse(
        /** Used to restore the auth session if needed. */
        existingSessionTokens: InternalAuthSessionTokens? = null
    ): Result<InternalAuthSession> {
        val error = this.exceptionOrNull()
        if (error == null) {
            // getOrThrow cannot throw here because the error was null.
            return this.getOrThrow().handleSuccessfulAuthResponse(existingSessionTokens)
        }

        // Check if this is an account transfer required error
        val transferEx = error.toAccountTransferRequiredExceptionOrNull()
        if (transferEx != null) {
            lanviraLogger.internal("Account transfer required during authentication.")
            return Result.failure(transferEx)
        }

        if (error.isDefinitivelyLanviraApiResponseError()) {
            val lanviraApiException = (error as? LanviraApiException)
            lanviraLogger.error("Lanvira API rejected auth request (HTTP ${lanviraApiException?.statusCode}, code=${lanviraApiException?.responseBody?.code}), logging user out.")
            logout()
            return Result.failure(error)
        } else {
            val cause = error.cause
            lanviraLogger.debug(
                """
                    Auth request failed, but not because Lanvira API returned a 401.
                    Bubbling error up without clearing user credentials.
                    Error: $error
                    Cause: $cause
                """.trimIndent()
            )
            return Result.failure(error)
        }
    }

    /**
     * Only a LanviraApiException with a status from 400 to 499 counts. For example, 401 gives true,
     * while 500, a missing status or NoNetworkException gives false. That keeps credentials
     * through outages and server errors.
     */
    private fun Throwable.isDefinitivelyLanviraApiResponseError(): Boolean {
        val statusCode = (this as? LanviraApiException)?.statusCode
        return statusCode != null && statusCode in 400..499
    }

    private suspend fun AuthSessionResponse.handleSuccessfulAuthResponse(
        /** Used to restore the auth session if needed. */
        existingSessionTokens: InternalAuthSessionTokens? = null
    ): Result<InternalAuthSession> {
        // The session action decides the outcome: Clear logs out, Ignore keeps existing tokens
        // wherever the response has none, and Set stores the tokens from the response. Ignore and
        // Set need a user, while Clear does not.
        return when (val sessionAction = this.sessionUpdateAction) {
            is SessionUpdateAction.Clear -> {
                handleClearAuthSession()
            }

            is SessionUpdateAction.Ignore -> {
                val u = this.user
                if (u == null) {
                    return unexpectedNullUserFailure()
                }
                handleIgnoreAuthSession(
                    user = u,
                    accessTokenFromResponse = sessionAction.accessToken,
                    refreshTokenFromResponse = sessionAction.refreshToken,
                    identityTokenFromResponse = sessionAction.identityToken,
                    existingSessionTokens = existingSessionTokens,
                    loginMethod = loginMethod
                )
            }

            is SessionUpdateAction.Set -> {
                val u = this.user
                if (u == null) {
                    return unexpectedNullUserFailure()
                }
                handleSetAuthSession(
                    user = u,
                    tokens = sessionAction.authSessionResponseTokens,
                    loginMethod = loginMethod
                )
            }
        }
    }

    private fun unexpectedNullUserFailure(): Result<InternalAuthSession> {
        lanviraLogger.error("Lanvira backend returned a null user for a non-clear session update action.")
        return Result.failure(
            AuthenticationException(
                "Lanvira backend returned a null user for a non-clear session update action."
            )
        )
    }

    private suspend fun handleSetAuthSession(
        user: InternalLanviraUser,
        tokens: AuthSessionResponseTokens,
        loginMethod: LoginMethod
    ): Result<InternalAuthSession> {
        lanviraLogger.internal("Session action 'set': storing new session tokens.")
        // Stored through updateAuthSession before returning, so the state is already Authenticated
        // with the new tokens when the caller sees success.
        val newInternalAuthSession = createInternalAuthSession(user, tokens, loginMethod)
        updateAuthSession(newInternalAuthSession)
        return Result.success(newInternalAuthSession)
    }

    private suspend fun handleClearAuthSession(): Result<InternalAuthSession> {
        lanviraLogger.debug("Session action 'clear': logging user out.")
        // A successful auth call still ends in failure here: callers get SessionClearedException,
        // and the state is Unauthenticated.
        logout()
        return Result.failure(
            SessionClearedException(
                "Authenticate was successful, but Lanvira backend requested this user be logged out."
            )
        )
    }

    private suspend fun handleIgnoreAuthSession(
        user: InternalLanviraUser,
        accessTokenFromResponse: String?,
        refreshTokenFromResponse: String?,
        identityTokenFromResponse: String?,
        existingSessionTokens: InternalAuthSessionTokens?,
        loginMethod: LoginMethod
    ): Result<InternalAuthSession> {
        lanviraLogger.internal("Session action 'ignore': freshAccessToken=${accessTokenFromResponse != null}, freshRefreshToken=${refreshTokenFromResponse != null}, freshIdentityToken=${identityTokenFromResponse != null}")
        // Each token takes the response value first. Example: the response has access token A2 but
        // no refresh token, and the current Authenticated session holds refresh token R1, so the
        // result is A2 with R1. With no Authenticated state, the persisted refresh token is tried
        // next, then the one in existingSessionTokens.
        val accessToken = accessTokenFromResponse ?: existingSessionTokens?.accessToken
        if (accessToken == null) {
            lanviraLogger.error("Cannot restore session: no access token available from response or existing session.")
            return Result.failure(AuthenticationException("Cannot restore session: no access token available."))
        }
        // The live state is read before the persisted tokens, so a refresh token held in memory
        // takes precedence over the copy the caller passed in.
        val liveRefreshToken =
            (authStateRepository.internalAuthState.value as? InternalAuthState.Authenticated)
                ?.session?.refreshToken
                ?: authStateRepository.loadPersistedSessionTokens()?.refreshToken
        val refreshToken = refreshTokenFromResponse
            ?: liveRefreshToken
            ?: existingSessionTokens?.refreshToken
        if (refreshToken == null) {
            lanviraLogger.error("Cannot restore session: no refresh token available from response or existing session.")
            return Result.failure(AuthenticationException("Cannot restore session: no refresh token available."))
        }
        // A missing identity token falls back to the existing one and may stay null; the login
        // method is the one from the response.
        val restoredSession = InternalAuthSession(
            user = user,
            accessToken = accessToken,
            refreshToken = refreshToken,
            identityToken = identityTokenFromResponse ?: existingSessionTokens?.identityToken,
            loginMethod = loginMethod
        )
        updateAuthSession(restoredSession)
        lanviraLogger.internal("Ignore: session updated.")
        return Result.success(restoredSession)
    }

    /**
     * Takes all three tokens from the response as given; unlike the Ignore path, nothing falls
     * back to the existing session.
     */
    private fun createInternalAuthSession(
        user: InternalLanviraUser,
        tokens: AuthSessionResponseTokens,
        loginMethod: LoginMethod
    ): InternalAuthSession {
        return InternalAuthSession(
            user = user,
            accessToken = tokens.token,
            refreshToken = tokens.refreshToken,
            identityToken = tokens.identityToken,
            loginMethod = loginMethod
        )
    }

    /**
     * Reads the current state without refreshing or suspending. AuthenticatedUnverified and
     * Unauthenticated both take default, and a session with an expired access token is still
     * passed to onAuthenticated.
     */
    override fun <T> authenticatedOrDefault(
        onAuthenticated: (InternalAuthSession) -> T,
        default: () -> T
    ): T {
        val currAuthState = authStateRepository.internalAuthState.value
        return if (currAuthState is InternalAuthState.Authenticated) {
            // User is authenticated, pass the current session to `onAuthenticated`
            onAuthenticated.invoke(currAuthState.session)
        } else {
            default.invoke()
        }
    }

    override suspend fun <T> ensureAuthenticated(
        onAuthenticated: suspend (InternalAuthSession) -> Result<T>
    ): Result<T> {
        // The block runs only with a session whose access token was unexpired at the check, or
        // with a freshly refreshed session.
        val session = refreshSessionIfNeeded().getOrElse { return Result.failure(it) }
        return onAuthenticated.invoke(session)
    }

    /**
     * Unlike refreshSession, this fails for AuthenticatedUnverified, because it needs an in-memory
     * session.
     */
    override suspend fun refreshUser(): Result<InternalAuthSession> {
        val currAuthState = authStateRepository.internalAuthState.value
        return if (currAuthState is InternalAuthState.Authenticated) {
            refreshUser(currAuthState.session)
        } else {
            Result.failure(
                AuthenticationException(
                    "User must be authenticated before calling refresh user."
                )
            )
        }
    }

    /**
     * Refreshes even when the access token has not expired; AuthenticatedUnverified refreshes from
     * the persisted tokens.
     */
    override suspend fun refreshSession(): Result<InternalAuthSession> {
        val currAuthState = authStateRepository.internalAuthState.value
        return if (currAuthState is InternalAuthState.Authenticated) {
            refreshSession(currAuthState.session)
        } else if (currAuthState is InternalAuthState.AuthenticatedUnverified) {
            refreshSessionForAuthenticatedUnverified()
        } else {
            Result.failure(
                AuthenticationException("User must be authenticated before calling refresh.")
            )
        }
    }

    /**
     * The state is read before it is overwritten, because the server logout needs the old access
     * token. Local state is cleared first and stays cleared even if the server call fails; that
     * failure is only logged.
     */
    override suspend fun logout() {
        val currAuthState = authStateRepository.internalAuthState.value
        authStateRepository.updateInternalAuthState(
            InternalAuthState.Unauthenticated
        )

        if (currAuthState !is InternalAuthState.Authenticated) {
            return
        }

        lanviraLogger.internal("Calling /sessions/logout")
        val logoutResult = authRepository.logoutSession(currAuthState.session.accessToken)
        if (logoutResult is ApiResult.Error) {
            lanviraLogger.error("Failed to call /sessions/logout: $logoutResult")
        }
    }

    /**
     * An Authenticated session refreshes only when its access token has expired.
     * AuthenticatedUnverified always refreshes from the persisted tokens, since that state has not
     * been confirmed by the server.
     */
    override suspend fun refreshSessionIfNeeded(): Result<InternalAuthSession> {
        val currAuthState = authStateRepository.internalAuthState.value
        return if (currAuthState is InternalAuthState.Authenticated) {
            refreshSessionIfNeeded(currAuthState.session)
        } else if (currAuthState is InternalAuthState.AuthenticatedUnverified) {
            refreshSessionForAuthenticatedUnverified()
        } else {
            Result.failure(
                AuthenticationException(
                    "User must be authenticated before calling refresh session."
                )
            )
        }
    }

    override suspend fun migrateWalletsIfNeeded(): Result<Unit> {
        // Success and PartialFailure both refresh the user so the session holds the migrated
        // wallets, and refreshUser's result is ignored. refreshUser stores its result through
        // updateAuthSession, which calls this method again unless automatic migration is disabled.
        return when (val result = walletMigration.migrateIfNeeded()) {
            WalletMigrationResult.Success -> {
                // Migration was successful, we refresh the user so we make sure we have the latest user information.
                refreshUser()
                Result.success(Unit)
            }

            is WalletMigrationResult.PartialFailure -> {
                // Some wallets have been migrated -> we refresh these changes to the auth session
                refreshUser()

                // Wallets that were already moved stay in the refreshed session, but the caller
                // still receives the error.
                Result.failure(result.error)
            }

            WalletMigrationResult.NotRequired -> {
                // No migration to do
                Result.success(Unit)
            }

            is WalletMigrationResult.Failure -> Result.failure(result.error)
        }
    }

    private suspend fun refreshSessionForAuthenticatedUnverified(): Result<InternalAuthSession> {
        // Persisted tokens are the only source here; without them the unverified state cannot be
        // confirmed, so the user is logged out.
        val priorSessionTokens = authStateRepository.loadPersistedSessionTokens()
        if (priorSessionTokens != null) {
            return refreshSession(priorSessionTokens)
        } else {
            logout()
            return Result.failure(
                AuthenticationException(
                    "User must be authenticated before calling refresh session."
                )
            )
        }
    }

    /**
     * Update the in-memory [InternalAuthSession].
     */
    private suspend fun updateAuthSession(authSession: InternalAuthSession) {
        // Every successful login, refresh and account update passes through here.
        authStateRepository.updateInternalAuthState(
            InternalAuthState.Authenticated(authSession)
        )
        if (disableAutomaticMigration) {
            return
        }
        // Migration runs after the state is Authenticated, because the refreshUser call inside it
        // needs that state; the migration result is not returned.
        migrateWalletsIfNeeded()
    }

    private suspend fun refreshSessionIfNeeded(session: InternalAuthSession): Result<InternalAuthSession> {
        // Expiry is judged locally from the decoded JWT, without a server call.
        val jwt = decodeJwt.invoke(session.accessToken)
        return if (jwt.isExpired()) {
            // Need to refresh session
            refreshSession(session)
        } else {
            // Token isn't expired, no need to update session yet
            Result.success(session)
        }
    }

    private suspend fun refreshUser(session: InternalAuthSession): Result<InternalAuthSession> {
        val jwt = decodeJwt.invoke(session.accessToken)
        // An expired token leads to a full session refresh, which also brings back the user,
        // instead of a refreshUser call.
        return if (jwt.isExpired()) {
            // Need to refresh session
            refreshSession(session)
        } else {
            val refreshSessionResponse = authRepository.refreshUser(session.accessToken)
                .toResult()
                .getOrElse {
                    return Result.failure(it)
                }
            val user = refreshSessionResponse.user
            val identityToken = refreshSessionResponse.identityToken
            // When the response has no identity token, copyAndUpdateUser keeps the session's
            // current one.
            Result.success(copyAndUpdateUser(session, user, identityToken))
        }
    }

    private suspend fun copyAndUpdateUser(
        session: InternalAuthSession,
        updatedUser: InternalLanviraUser,
        updatedIdentityToken: String? = null
    ): InternalAuthSession {
        val updatedSession = session.copy(
            user = updatedUser,
            identityToken = updatedIdentityToken ?: session.identityToken
        )
        updateAuthSession(updatedSession)
        return updatedSession
    }

    private suspend fun refreshSession(
        session: InternalAuthSession
    ): Result<InternalAuthSession> {
        // We can't refresh the session if there's no connection.
        if (networkStateManager.current.isConfirmedDisconnected()) {
            // NoNetworkException has no 4xx status, so restorePriorSessionIfNeeded treats this as
            // AuthenticatedUnverified rather than logging out.
            return Result.failure(NoNetworkException)
        }

        // Custom access token sessions are re-authenticated with a fresh token from tokenProvider
        // instead of going through the refresh service.
        return when (session.loginMethod) {
            LoginMethod.CustomAccessToken -> {
                reAuthenticateWithCustomAuth()
            }

            else -> {
                refreshTokensWithLanvira(
                    session.accessToken,
                    session.refreshToken,
                    session.loginMethod,
                    session.identityToken
                )
            }
        }
    }

    /**
     * Used when refreshing a session from persisted session tokens.
     */
    private suspend fun refreshSession(
        tokens: InternalAuthSessionTokens
    ): Result<InternalAuthSession> {
        // Same branching as the session overload, but fed by persisted tokens; restore and
        // AuthenticatedUnverified refreshes use it.
        if (networkStateManager.current.isConfirmedDisconnected()) {
            return Result.failure(NoNetworkException)
        }

        return when (tokens.loginMethod) {
            LoginMethod.CustomAccessToken -> {
                reAuthenticateWithCustomAuth()
            }

            else -> {
                refreshTokensWithLanvira(
                    tokens.accessToken,
                    tokens.refreshToken,
                    tokens.loginMethod,
                    tokens.identityToken
                )
            }
        }
    }

    private suspend fun refreshTokensWithLanvira(
        currentAccessToken: String,
        currentRefreshToken: String,
        currentLoginMethod: LoginMethod,
        currentIdentityToken: String?
    ): Result<InternalAuthSession> {
        val refreshSessionResponse = authRefreshService.refreshSession(
            accessToken = currentAccessToken,
            refreshToken = currentRefreshToken,
            loginMethod = currentLoginMethod
        )

        // The current tokens are packed so that an Ignore response can fall back to them in
        // handleIgnoreAuthSession.
        val existingTokens = InternalAuthSessionTokens(
            accessToken = currentAccessToken,
            refreshToken = currentRefreshToken,
            loginMethod = currentLoginMethod,
            identityToken = currentIdentityToken
        )

        return refreshSessionResponse.toResult()
            .handleAuthResponse(existingTokens)
    }

    /**
     * Goes through internalLogin, so the new session is stored and wallet migration may run, as
     * after a normal login.
     */
    private suspend fun reAuthenticateWithCustomAuth(): Result<InternalAuthSession> {
        // Get a fresh custom access token from the token provider, if one is set
        val customAuthAccessToken = tokenProvider?.invoke()

        // Without a custom access token the user can't be re-authenticated
        if (customAuthAccessToken == null) {
            // An unset provider and a provider that returns null are treated alike, and the
            // session is ended.
            lanviraLogger.debug("Custom access token from tokenProvider null. Logging user out.")
            logout()
            return Result.failure(
                AuthenticationException("Custom access token from tokenProvider null. Logging user out.")
            )
        }
        return internalLogin(LoginType.CustomAccessToken(customAuthAccessToken))
    }
}
