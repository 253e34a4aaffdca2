/*
 * Creates Ethereum and Solana embedded wallets for the signed-in user and passes signing and RPC
 * requests to an executor chosen for each wallet. Wallet creation runs inside ensureAuthenticated:
 * it counts the user's embedded wallets of the requested chain, builds a primary wallet when that
 * count is zero, and otherwise builds an additional wallet from the entropy wallet's details, but
 * only when allowAdditional is true. Every creator call first reloads app config and builds a
 * WalletCreator from its embedded wallet config. The RPC methods first refresh the session to get
 * an access token, then call the executor, and emit a WalletBridgeFailed breadcrumb on any
 * failure. The one piece of mutable state is currentChain: switchChain writes it and
 * performJsonRpc reads it.
 */
package io.lanvira.wallet

import io.lanvira.appconfig.AppConfigRepository
import io.lanvira.auth.LanviraAuth
import io.lanvira.auth.internal.InternalAuthState
import io.lanvira.auth.internal.InternalAuthStateRepository
import io.lanvira.auth.internal.embeddedEthereumWalletAccounts
import io.lanvira.auth.internal.embeddedSolanaWalletAccounts
import io.lanvira.auth.internal.primaryEthereumWalletAccountOrNull
import io.lanvira.auth.internal.primarySolanaWalletAccountOrNull
import io.lanvira.auth.internal.primaryWalletForEntropyInfo
import io.lanvira.auth.internal.toEntropyWalletDetails
import io.lanvira.breadcrumbs.BreadcrumbEmitter
import io.lanvira.breadcrumbs.WalletBridgeFailed
import io.lanvira.breadcrumbs.WalletCreateCompleted
import io.lanvira.breadcrumbs.WalletCreateFailed
import io.lanvira.breadcrumbs.WalletCreateStarted
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.creation.WalletCreatorFactory
import io.lanvira.wallet.ethereum.EthereumChain
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.ethereum.EthereumRpcResponse
import io.lanvira.wallet.rpc.WalletRpcExecutorFactory
import io.lanvira.wallet.solana.SendOptions
import io.lanvira.wallet.solana.SolanaCluster
import io.lanvira.wallet.solana.SolanaSignAndSendTransactionResponse
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse
import io.lanvira.wallet.webview.WebViewWalletConnector

import me.tatarka.inject.annotations.Inject

/**
 * Every collaborator is injected. The only mutable field is currentChain, and the only other
 * property, lanviraAuth, is computed.
 */
@Inject
internal class RealEmbeddedWalletManager(
    private val lanviraLogger: LanviraLogger,
    private val internalAuthStateRepository: InternalAuthStateRepository,
    private val webViewWalletConnector: WebViewWalletConnector,
    private val rpcExecutorFactory: WalletRpcExecutorFactory,
    private val lazyLanviraAuth: Lazy<LanviraAuth>,
    private val appConfigRepository: AppConfigRepository,
    private val walletCreatorFactory: WalletCreatorFactory,
    private val embeddedWalletRepository: EmbeddedWalletRepository,
    private val breadcrumbEmitter: BreadcrumbEmitter,
) : EmbeddedWalletManager {
    /**
     * Starts at Mainnet and changes only through switchChain. Each performJsonRpc call uses
     * whatever value it holds at that moment.
     */
    private var currentChain: EthereumChain = EthereumChain.Mainnet
    /**
     * Resolved through the Lazy on every access, so LanviraAuth is not created when this manager is
     * constructed, only on first use.
     */
    private val lanviraAuth: LanviraAuth get() = lazyLanviraAuth.value

    /**
     * WalletCreateStarted is emitted before authentication is checked, so a start breadcrumb is
     * recorded even when no wallet is created. Afterwards exactly one of WalletCreateCompleted or
     * WalletCreateFailed follows, because a Result is either a success or a failure.
     */
    override suspend fun createEthereumWallet(allowAdditional: Boolean): Result<String> {
        breadcrumbEmitter.emit(WalletCreateStarted(chainType = "ethereum"))
        // The lambda's Result becomes this method's result. The labelled returns leave only the
        // lambda, so the breadcrumb steps below still run for early failures.
        val result = lanviraAuth.ensureAuthenticated { authSession ->
            val accessToken = authSession.accessToken
            // Counts only embedded Ethereum accounts among the linked accounts. For example, two
            // existing ones give currentWalletCount 2 on the additional-wallet path.
            val ethereumWalletsCount =
                embeddedEthereumWalletAccounts(authSession.user.linkedAccounts).size
            // No ethereum wallet yet: create the primary one, otherwise an additional one derived from the entropy wallet
            if (ethereumWalletsCount == 0) {
                // Passes the user's primary Solana wallet address to the creator, or null when the
                // user has none.
                return@ensureAuthenticated createPrimaryEthereumWallet(
                    accessToken, primarySolanaWalletAccountOrNull(authSession.user.linkedAccounts)?.address
                )
            }
            // This lookup runs before allowAdditional is checked. A user who already has wallets
            // but no entropy wallet therefore gets this error even when allowAdditional is false.
            val entropyWallet = primaryWalletForEntropyInfo(authSession.user.linkedAccounts)
                ?: return@ensureAuthenticated Result.failure(
                    EmbeddedWalletException("Primary wallet for entropy is null")
                )
            val entropyWalletDetails = entropyWallet.toEntropyWalletDetails()
            createAdditionalEthereumWalletIfAllowed(
                allowAdditional, accessToken, ethereumWalletsCount, entropyWalletDetails
            )
        }
        if (result.isSuccess) {
            breadcrumbEmitter.emit(WalletCreateCompleted(chainType = "ethereum"))
        }
        // When the exception has no message, its toString() is used instead, so the breadcrumb
        // error is never null.
        result.exceptionOrNull()?.let { ex ->
            breadcrumbEmitter.emit(
                WalletCreateFailed(
                    chainType = "ethereum",
                    error = ex.message ?: ex.toString(),
                ),
            )
        }
        return result
    }

    /**
     * Mirrors createEthereumWallet with the chains swapped: it counts Solana wallets and hands the
     * primary Ethereum address to the creator.
     */
    override suspend fun createSolanaWallet(allowAdditional: Boolean): Result<String> {
        breadcrumbEmitter.emit(WalletCreateStarted(chainType = "solana"))
        val result = lanviraAuth.ensureAuthenticated { authSession ->
            val accessToken = authSession.accessToken
            val solanaWalletsCount =
                embeddedSolanaWalletAccounts(authSession.user.linkedAccounts).size
            // A count of zero always builds a primary wallet, whatever allowAdditional says.
            if (solanaWalletsCount == 0) {
                return@ensureAuthenticated createPrimarySolanaWallet(
                    accessToken, primaryEthereumWalletAccountOrNull(authSession.user.linkedAccounts)?.address
                )
            }
            val entropyWallet = primaryWalletForEntropyInfo(authSession.user.linkedAccounts)
                ?: return@ensureAuthenticated Result.failure(
                    EmbeddedWalletException("Primary wallet for entropy is null")
                )
            val entropyWalletDetails = entropyWallet.toEntropyWalletDetails()
            createAdditionalSolanaWalletIfAllowed(
                allowAdditional, accessToken, solanaWalletsCount, entropyWalletDetails
            )
        }
        if (result.isSuccess) {
            breadcrumbEmitter.emit(WalletCreateCompleted(chainType = "solana"))
        }
        result.exceptionOrNull()?.let { ex ->
            breadcrumbEmitter.emit(
                WalletCreateFailed(
                    chainType = "solana",
                    error = ex.message ?: ex.toString(),
                ),
            )
        }
        return result
    }

    /**
     * A config load failure is returned unchanged. After that check getOrThrow cannot throw.
     * Config is reloaded and a new creator is built on every call.
     */
    private suspend fun createPrimaryEthereumWallet(
        accessToken: String, primarySolanaWalletAddress: String?
    ): Result<String> {
        val appConfigResult = appConfigRepository.loadAppConfig()
        appConfigResult.exceptionOrNull()?.let { return Result.failure(it) }
        val appConfig = appConfigResult.getOrThrow()
        val embeddedWalletConfig = appConfig.embeddedWalletConfig
        val walletCreator = walletCreatorFactory.create(embeddedWalletConfig)
        return walletCreator.createEthereumWallet(accessToken, primarySolanaWalletAddress)
    }

    /**
     * Same steps as createPrimaryEthereumWallet, but it ends in the creator's Solana method with
     * the Ethereum address.
     */
    private suspend fun createPrimarySolanaWallet(
        accessToken: String, primaryEmbeddedEthereumWalletAddress: String?
    ): Result<String> {
        val appConfigResult = appConfigRepository.loadAppConfig()
        appConfigResult.exceptionOrNull()?.let { return Result.failure(it) }
        val appConfig = appConfigResult.getOrThrow()
        val embeddedWalletConfig = appConfig.embeddedWalletConfig
        val walletCreator = walletCreatorFactory.create(embeddedWalletConfig)
        return walletCreator.createSolanaWallet(accessToken, primaryEmbeddedEthereumWalletAddress)
    }

    /**
     * The chain comes from currentChain, not from the request. After switchChain(X), every later
     * request is handled for X until the next switch.
     */
    override suspend fun performJsonRpc(request: EthereumRpcRequest): Result<EthereumRpcResponse> {
        return embeddedWalletRepository.handleJsonRpc(request, currentChain)
    }

    /**
     * Only stores the chain and logs it. Nothing is checked, and no wallet or network call is made
     * here.
     */
    override fun switchChain(chain: EthereumChain) {
        currentChain = chain
        lanviraLogger.debug("Switched to chain \u2192 $chain")
    }

    /**
     * When allowAdditional is false, the method logs and fails without loading app config or
     * contacting the creator. The Solana path uses the same message.
     */
    private suspend fun createAdditionalEthereumWalletIfAllowed(
        allowAdditional: Boolean,
        accessToken: String,
        currentWalletCount: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails
    ): Result<String> {
        return if (allowAdditional) {
            createAdditionalWallet(accessToken, currentWalletCount, entropyWalletDetails)
        } else {
            val errorMessage =
                "User already has an embedded wallet. To create an additional wallet, set allowAdditional to true."
            lanviraLogger.error(errorMessage)
            return Result.failure(EmbeddedWalletException(errorMessage))
        }
    }

    /**
     * Solana counterpart of the gate above, with the same failure message and the same behaviour
     * when allowAdditional is false.
     */
    private suspend fun createAdditionalSolanaWalletIfAllowed(
        allowAdditional: Boolean,
        accessToken: String,
        currentWalletCount: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails
    ): Result<String> {
        return if (allowAdditional) {
            createAdditionalSolanaWallet(accessToken, currentWalletCount, entropyWalletDetails)
        } else {
            val errorMessage =
                "User already has an embedded wallet. To create an additional wallet, set allowAdditional to true."
            lanviraLogger.error(errorMessage)
            return Result.failure(EmbeddedWalletException(errorMessage))
        }
    }

    /**
     * Calls the creator's createAdditionalEthereumWallet. currentWalletCount is the existing
     * Ethereum wallet count, passed through unchanged.
     */
    private suspend fun createAdditionalWallet(
        accessToken: String, currentWalletCount: Int, entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails
    ): Result<String> {
        val appConfigResult = appConfigRepository.loadAppConfig()
        appConfigResult.exceptionOrNull()?.let { return Result.failure(it) }
        val appConfig = appConfigResult.getOrThrow()
        val embeddedWalletConfig = appConfig.embeddedWalletConfig
        val walletCreator = walletCreatorFactory.create(embeddedWalletConfig)
        return walletCreator.createAdditionalEthereumWallet(
            accessToken, currentWalletCount, entropyWalletDetails
        )
    }

    /**
     * Calls the creator's createAdditionalSolanaWallet with the existing Solana wallet count.
     */
    private suspend fun createAdditionalSolanaWallet(
        accessToken: String, currentWalletCount: Int, entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails
    ): Result<String> {
        val appConfigResult = appConfigRepository.loadAppConfig()
        appConfigResult.exceptionOrNull()?.let { return Result.failure(it) }
        val appConfig = appConfigResult.getOrThrow()
        val embeddedWalletConfig = appConfig.embeddedWalletConfig
        val walletCreator = walletCreatorFactory.create(embeddedWalletConfig)
        return walletCreator.createAdditionalSolanaWallet(
            accessToken, currentWalletCount, entropyWalletDetails
        )
    }

    /**
     * The executor is created before the session refresh, so the factory runs even when the
     * refresh then fails. A refresh failure skips the executor and is returned as it is. Refresh
     * and executor failures both emit WalletBridgeFailed with operation "ethereumRpc".
     */
    override suspend fun ethereumRpc(
        embeddedWalletDetails: EmbeddedWalletDetails,
        request: EthereumRpcRequest
    ): Result<EthereumRpcResponse> {
        val rpcExecutor = rpcExecutorFactory.create(embeddedWalletDetails)
        // Keeps only the access token from the refreshed session, and carries a refresh failure
        // through as the same exception.
        val accessTokenResult = lanviraAuth.refreshSessionIfNeeded().map { it.accessToken }
        val response = accessTokenResult.fold(onSuccess = { accessToken ->
            rpcExecutor.performEthRpc(request, embeddedWalletDetails, accessToken)
        }, onFailure = { exception ->
            Result.failure(exception)
        })
        response.exceptionOrNull()?.let { ex ->
            breadcrumbEmitter.emit(
                WalletBridgeFailed(
                    operation = "ethereumRpc",
                    errorMessage = ex.message ?: ex.toString(),
                ),
            )
        }
        return response
    }

    /**
     * Same refresh, call and breadcrumb sequence as ethereumRpc. The message bytes are passed to
     * the executor as they are, and failures are tagged "solanaSignMessageRpc".
     */
    override suspend fun solanaSignMessageRpc(
        embeddedWalletDetails: EmbeddedWalletDetails, message: ByteArray
    ): Result<SolanaSignMessageResponse> {
        val rpcExecutor = rpcExecutorFactory.create(embeddedWalletDetails)
        val accessTokenResult = lanviraAuth.refreshSessionIfNeeded().map { it.accessToken }
        val response = accessTokenResult.fold(onSuccess = { accessToken ->
            rpcExecutor.performSolanaSignMessageRpc(message, embeddedWalletDetails, accessToken)
        }, onFailure = { exception ->
            Result.failure(exception)
        })
        response.exceptionOrNull()?.let { ex ->
            breadcrumbEmitter.emit(
                WalletBridgeFailed(
                    operation = "solanaSignMessageRpc",
                    errorMessage = ex.message ?: ex.toString(),
                ),
            )
        }
        return response
    }

    /**
     * Same sequence as ethereumRpc, passing the transaction bytes to the executor for signing.
     * Failures are tagged "solanaSignTransactionRpc".
     */
    override suspend fun solanaSignTransactionRpc(
        embeddedWalletDetails: EmbeddedWalletDetails, transaction: ByteArray
    ): Result<SolanaSignTransactionResponse> {
        val rpcExecutor = rpcExecutorFactory.create(embeddedWalletDetails)
        val accessTokenResult = lanviraAuth.refreshSessionIfNeeded().map { it.accessToken }
        val response = accessTokenResult.fold(onSuccess = { accessToken ->
            rpcExecutor.performSolanaSignTransactionRpc(
                transaction, embeddedWalletDetails, accessToken
            )
        }, onFailure = { exception ->
            Result.failure(exception)
        })
        response.exceptionOrNull()?.let { ex ->
            breadcrumbEmitter.emit(
                WalletBridgeFailed(
                    operation = "solanaSignTransactionRpc",
                    errorMessage = ex.message ?: ex.toString(),
                ),
            )
        }
        return response
    }

    /**
     * Same sequence again, and it also forwards cluster, rpcUrl and sendOptions to the executor by
     * name. Failures are tagged "solanaSignAndSendTransactionRpc".
     */
    override suspend fun solanaSignAndSendTransactionRpc(
        embeddedWalletDetails: EmbeddedWalletDetails,
        transaction: ByteArray,
        cluster: SolanaCluster,
        rpcUrl: String,
        sendOptions: SendOptions
    ): Result<SolanaSignAndSendTransactionResponse> {
        val executor = rpcExecutorFactory.create(embeddedWalletDetails)
        val accessToken = lanviraAuth.refreshSessionIfNeeded().map { it.accessToken }

        val response = accessToken.fold(
            onSuccess = {
                executor.performSolanaSignAndSendTransactionRpc(
                    transaction = transaction,
                    cluster = cluster,
                    embeddedWalletDetails = embeddedWalletDetails,
                    accessToken = it,
                    rpcUrl = rpcUrl,
                    sendOptions = sendOptions,
                )
            },
            onFailure = { e -> Result.failure(e) },
        )
        response.exceptionOrNull()?.let { ex ->
            breadcrumbEmitter.emit(
                WalletBridgeFailed(
                    operation = "solanaSignAndSendTransactionRpc",
                    errorMessage = ex.message ?: ex.toString(),
                ),
            )
        }
        return response
    }

    /**
     * Reads the auth state snapshot without suspending. Only the Authenticated state starts the
     * connector's background connection, and every other state does nothing. Whether a connection
     * is actually needed is left to the connector.
     */
    override fun connectWalletIfNeeded() {
        val internalState = internalAuthStateRepository.internalAuthState.value
        if (internalState is InternalAuthState.Authenticated) {
            webViewWalletConnector.connectPrimaryEmbeddedWalletInBackgroundIfNeeded()
        }
    }
}
