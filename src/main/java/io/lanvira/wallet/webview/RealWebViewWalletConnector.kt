/*
 * Connects a signed-in user's on-device embedded wallets through a webview handler and caches
 * which wallet addresses are connected. The public entry points read the current auth state,
 * choose a wallet (the primary one or one passed in) and route through attemptConnectWallet. That
 * method rejects wallets that are not on the on-device stack and skips work for wallets already
 * marked connected; otherwise it takes a mutex and asks the handler to connect. A
 * "wallet_not_on_device" error triggers one recovery call and then a single retry without further
 * recovery. A background subscription starts a connection on each authenticated emission and
 * clears the shared per-address state map under the same mutex when the user becomes
 * unauthenticated.
 */
package io.lanvira.wallet.webview

import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.internal.InternalAuthState
import io.lanvira.auth.internal.InternalAuthStateRepository
import io.lanvira.auth.internal.InternalLinkedAccount
import io.lanvira.auth.internal.getLanviraStack
import io.lanvira.auth.internal.primaryWalletForEntropyInfo
import io.lanvira.auth.internal.toEmbeddedWalletDetails
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.LanviraStack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.tatarka.inject.annotations.Inject
import java.util.concurrent.ConcurrentHashMap

@Inject
internal class RealWebViewWalletConnector(
    private val webViewHandler: WebViewHandler,
    private val lanviraLogger: LanviraLogger,
    private val internalAuthStateRepository: InternalAuthStateRepository,
) : WebViewWalletConnector {

    /**
     * The SupervisorJob keeps one failed launched coroutine from cancelling the others, such as
     * the long-lived auth subscription.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Keyed by the wallet's address. An entry is created only after a successful connect and all
     * entries are dropped on logout, so a missing key means the wallet is not connected.
     */
    private val embeddedWalletStates =
        ConcurrentHashMap<String, MutableStateFlow<EmbeddedWalletState>>()

    // Serializes wallet connection attempts.
    private val connectWalletMutex = Mutex()

    /**
     * Subscribing at construction means auth changes are handled from the moment the connector
     * exists, without any caller starting it.
     */
    init {
        subscribeToAuthStateUpdates()
    }

    /**
     * Returns true if the user is authenticated and has a primary embedded wallet.
     */
    override suspend fun requiresConnection(): Boolean {
        // Only a snapshot of the auth state is read, and the connection map is not consulted, so
        // this stays true even after the wallet is connected.
        val internalAuthState = internalAuthStateRepository.internalAuthState.value
        if (internalAuthState !is InternalAuthState.Authenticated) {
            return false
        }
        return internalAuthState.session.user.linkedAccounts.primaryWalletForEntropyInfo() != null
    }

    override suspend fun awaitImportedWalletConnect(
        wallet: InternalLinkedAccount.EmbeddedWalletAccount
    ): Result<AuthenticatedAndConnectedState> {
        // Returns early with the "not authenticated" failure unchanged.
        val session = ensureAuthenticated().getOrElse { return Result.failure(it) }

        // The access token comes from the same session snapshot that was used to connect, so both
        // fields describe one login.
        return attemptConnectWallet(session, wallet).map {
            AuthenticatedAndConnectedState(
                accessToken = session.accessToken,
                connectedEntropyId = it,
            )
        }
    }

    override suspend fun awaitPrimaryEmbeddedWalletConnected(): Result<AuthenticatedAndConnectedState> {
        val session = ensureAuthenticated().getOrElse { return Result.failure(it) }

        // A user with no primary wallet gets a failure rather than a null state.
        val primaryEmbeddedWallet =
            session.user.linkedAccounts.primaryWalletForEntropyInfo()
                ?: return Result.failure(
                    EmbeddedWalletException("User doesn't have an embedded wallet.")
                )

        return attemptConnectWallet(session, primaryEmbeddedWallet).map {
            AuthenticatedAndConnectedState(
                accessToken = session.accessToken,
                connectedEntropyId = it,
            )
        }
    }

    override fun connectPrimaryEmbeddedWalletInBackgroundIfNeeded() {
        // Fire-and-forget: the connection result is discarded, so failures show up only in the
        // logs written by the connect path.
        scope.launch {
            val internalAuthState = internalAuthStateRepository.internalAuthState.value

            if (internalAuthState is InternalAuthState.Authenticated) {
                val primaryEmbeddedWallet =
                    internalAuthState.session.user.linkedAccounts.primaryWalletForEntropyInfo()
                if (primaryEmbeddedWallet != null) {
                    attemptConnectWallet(internalAuthState.session, primaryEmbeddedWallet)
                }
            }
        }
    }

    /**
     * Reads the current value once and does not wait for authentication to finish.
     */
    private fun ensureAuthenticated(): Result<InternalAuthSession> {
        val internalAuthState = internalAuthStateRepository.internalAuthState.value
        if (internalAuthState !is InternalAuthState.Authenticated) {
            return Result.failure(EmbeddedWalletException("User is not authenticated."))
        }
        return Result.success(internalAuthState.session)
    }

    private suspend fun attemptConnectWallet(
        session: InternalAuthSession,
        wallet: InternalLinkedAccount.EmbeddedWalletAccount,
    ): Result<String> {
        // Only on-device wallets go through the webview. Any other stack yields a failure, which
        // the await methods pass on to their callers.
        if (wallet.getLanviraStack() != LanviraStack.OnDevice) {
            lanviraLogger.internal("This wallet type does not need to be connected via webview.")
            return Result.failure(
                EmbeddedWalletException("Wallet type does not need to be connected via webview.")
            )
        }

        // The address is the map key, while the cached and returned value is the entropy id
        // reported by the handler, which need not equal it.
        val primaryEntropyId = wallet.address
        val walletState = embeddedWalletStates[primaryEntropyId]?.value
        if (walletState is EmbeddedWalletState.Connected) {
            lanviraLogger.debug("Wallet already connected.")
            return Result.success(walletState.address)
        } else {
            lanviraLogger.debug("Wallet exists and is not connected, attempting to connect.")
            return connectWallet(session.accessToken, wallet)
        }
    }

    /** Connects the wallet and return the connected entropy id. */
    private suspend fun connectWallet(
        accessToken: String,
        embeddedWallet: InternalLinkedAccount.EmbeddedWalletAccount,
    ): Result<String> {
        val walletState = embeddedWalletStates[embeddedWallet.address]?.value
        if (walletState is EmbeddedWalletState.Connected) {
            lanviraLogger.info("Wallet already connected, no op.")
            return Result.success(walletState.address)
        }
        // The first attempt allows recovery. This overload is the only entry point that takes the
        // lock.
        return connectWalletMutex.withLock { connectWallet(accessToken, embeddedWallet, true) }
    }

    /**
     * This needs to be called within a lock even if private so that the this function can invoke
     * itself, and not run the risk of a race condition.
     */
    private suspend fun connectWallet(
        accessToken: String,
        embeddedWallet: InternalLinkedAccount.EmbeddedWalletAccount,
        attemptRecovery: Boolean,
    ): Result<String> {
        // Checked again inside the lock: a caller that waited while another coroutine connected
        // the same wallet returns the cached id instead of calling the handler a second time.
        val walletState = embeddedWalletStates[embeddedWallet.address]?.value
        if (walletState is EmbeddedWalletState.Connected) {
            lanviraLogger.info("Wallet already connected, no op.")
            return Result.success(walletState.address)
        }

        val connectWalletResponse =
            webViewHandler.connectWallet(
                accessToken,
                embeddedWallet.toEmbeddedWalletDetails(embeddedWallet),
            )

        return when (connectWalletResponse) {
            is IFrameResponse.Error -> {
                // Recovery runs at most once. The retry passes attemptRecovery = false, so a
                // second "wallet_not_on_device" error falls into the failure branch. The retry
                // calls the unlocked overload directly, which avoids re-acquiring the
                // non-reentrant mutex already held here.
                if (connectWalletResponse.type == "wallet_not_on_device" && attemptRecovery) {
                    lanviraLogger.info("Wallet needs recovery. Attempting to recover.")
                    return recoverWalletThenTryConnecting(accessToken, embeddedWallet)
                } else {
                    val exceptionMessage = connectWalletResponse.message
                    lanviraLogger.error("Error connecting wallet: $exceptionMessage")
                    return Result.failure(EmbeddedWalletException(exceptionMessage))
                }
            }
            is IFrameResponse.Success -> {
                lanviraLogger.info("Wallet '${embeddedWallet.address}' connected!")
                val connectedWalletAddress = connectWalletResponse.value.data.entropyId
                // getOrPut creates the flow on first success. Its placeholder Disconnected value
                // is overwritten immediately with the connected id.
                embeddedWalletStates
                    .getOrPut(embeddedWallet.address) {
                        MutableStateFlow(EmbeddedWalletState.Disconnected)
                    }
                    .value = EmbeddedWalletState.Connected(connectedWalletAddress)
                Result.success(connectedWalletAddress)
            }
        }
    }

    private fun subscribeToAuthStateUpdates() {
        scope.launch {
            // collectLatest cancels the handling of an older emission when a newer one arrives.
            // The connection itself is launched separately in scope, so it is not cancelled this
            // way.
            internalAuthStateRepository.internalAuthState.collectLatest { internalAuthState ->
                if (internalAuthState is InternalAuthState.Authenticated) {
                    connectPrimaryEmbeddedWalletInBackgroundIfNeeded()
                } else if (internalAuthState is InternalAuthState.Unauthenticated) {
                    lanviraLogger.internal("User is unauthenticated. Disconnecting wallets.")
                    // Taking the mutex makes the clear wait for any in-flight connection, so a
                    // success entry written by that connection cannot appear after the wallets
                    // were cleared.
                    connectWalletMutex.withLock { embeddedWalletStates.clear() }
                }
            }
        }
    }

    /**
     * Reached only from the three-argument connectWallet, so it runs while the connect mutex is
     * held.
     */
    private suspend fun recoverWalletThenTryConnecting(
        accessToken: String,
        primaryEmbeddedWallet: InternalLinkedAccount.EmbeddedWalletAccount,
    ): Result<String> {
        val recoverWalletResponse =
            webViewHandler.recoverWallet(
                accessToken,
                primaryEmbeddedWallet.toEmbeddedWalletDetails(primaryEmbeddedWallet),
            )
        if (recoverWalletResponse is IFrameResponse.Error) {
            val exceptionMessage = recoverWalletResponse.message
            lanviraLogger.error("Error recovering wallet: $exceptionMessage")
            return Result.failure(EmbeddedWalletException(exceptionMessage))
        }
        lanviraLogger.info("Successfully recovered wallet. Attempting to connect wallet now.")

        // Passing false here stops recovery from looping if the wallet is still reported as not on
        // the device.
        return connectWallet(accessToken, primaryEmbeddedWallet, false)
    }
}
