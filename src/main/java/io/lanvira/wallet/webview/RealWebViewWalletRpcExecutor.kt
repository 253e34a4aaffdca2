/*
 * Routes wallet RPC calls through a web view–hosted embedded wallet. Each public method suspends
 * on the connector until the primary embedded wallet is connected, then calls the web view handler
 * with the access token taken from that connected state. Ethereum requests and Solana message
 * signing go straight to the handler. Solana transaction signing pulls the message bytes out with
 * the transaction helper, signs them through the message-signing call, decodes the base64
 * signature and rebuilds a signed transaction. Sign-and-send runs that signing step first, then
 * broadcasts the result through the Solana RPC client.
 */
package io.lanvira.wallet.webview

import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.ethereum.EthereumRpcResponse
import io.lanvira.wallet.rpc.WalletRpcExecutor
import io.lanvira.wallet.solana.SendOptions
import io.lanvira.wallet.solana.SolanaCluster
import io.lanvira.wallet.solana.SolanaRpcClient
import io.lanvira.wallet.solana.SolanaSignAndSendTransactionResponse
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse
import io.lanvira.wallet.solana.SolanaTransactionHelper
import kotlin.io.encoding.Base64
import me.tatarka.inject.annotations.Inject

/**
 * Constructor-injected executor; every method reports errors as a Result rather than throwing,
 * except where noted below.
 */
@Inject
class RealWebViewWalletRpcExecutor(
    private val webViewWalletConnector: WebViewWalletConnector,
    private val webViewHandler: WebViewHandler,
    private val lanviraLogger: LanviraLogger,
    private val solanaTransactionHelper: SolanaTransactionHelper,
    private val solanaRpcClient: SolanaRpcClient,
) : WalletRpcExecutor {
    companion object {
        const val diQualifierName = "RealWebViewWalletRPCExecutor"
    }

    override suspend fun performEthRpc(
        request: EthereumRpcRequest,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
    ): Result<EthereumRpcResponse> {
        // Await for the webview wallet to be connected. This will yield until the embedded wallet is connected
        val authenticatedAndConnectedStateResult = webViewWalletConnector.awaitPrimaryEmbeddedWalletConnected()

        // The `!!` cannot fail because isFailure guarantees a stored exception. The connector's
        // own exception is returned unchanged, so callers see connection errors as-is rather than
        // wrapped in EmbeddedWalletException.
        if (authenticatedAndConnectedStateResult.isFailure) {
            return Result.failure(authenticatedAndConnectedStateResult.exceptionOrNull()!!)
        }

        val authenticatedAndConnectedState = authenticatedAndConnectedStateResult.getOrThrow()

        // Then proxy the request to the web view wallet which will handle signing the request and returning the response
        return when (val response = webViewHandler.ethereumRpc(authenticatedAndConnectedState.accessToken, embeddedWalletDetails, request)) {
            is IFrameResponse.Success -> {
                // The success payload is cast to WalletRpcResponse, and its inner data to String
                // on the next lines. The method name from the handler's response is passed back
                // alongside the data.
                val walletRpcResponse = response.value as LanviraIFrameSuccessResponse.WalletRpcResponse
                lanviraLogger.info("Wallet RPC response: ${walletRpcResponse.data}")
                Result.success(
                    EthereumRpcResponse(
                        method = walletRpcResponse.data.response.method,
                        data = walletRpcResponse.data.response.data as String,
                    )
                )
            }

            is IFrameResponse.Error -> {
                // An iframe error only carries a message string, so it is wrapped in
                // EmbeddedWalletException to fit the Result failure type.
                val error = response.message
                lanviraLogger.error("Error sending rpc request: $error")
                Result.failure(EmbeddedWalletException(error))
            }
        }
    }

    override suspend fun performSolanaSignMessageRpc(
        message: ByteArray,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
    ): Result<SolanaSignMessageResponse> {
        // The empty check runs before awaiting the connection, so an empty message fails at once
        // without suspending.
        if (message.isEmpty()) {
            return Result.failure(EmbeddedWalletException("Solana signMessage requires a non-empty message"))
        }

        // Await for the webview wallet to be connected. This will yield until the embedded wallet is connected
        val authenticatedAndConnectedStateResult = webViewWalletConnector.awaitPrimaryEmbeddedWalletConnected()

        if (authenticatedAndConnectedStateResult.isFailure) {
            return Result.failure(authenticatedAndConnectedStateResult.exceptionOrNull()!!)
        }

        val authenticatedAndConnectedState = authenticatedAndConnectedStateResult.getOrThrow()

        // Then proxy the request to the web view wallet which will handle signing the request and returning the response
        val response = webViewHandler.solanaSignMessageRpc(
            accessToken = authenticatedAndConnectedState.accessToken,
            embeddedWalletDetails = embeddedWalletDetails,
            message = message,
        )

        // Logging is a side effect only; the handler's Result is returned unchanged, failure
        // included.
        response.onSuccess {
            lanviraLogger.info("Solana sign message RPC response: ${it.signature})")
        }.onFailure {
            lanviraLogger.error("Error sending Solana sign message RPC request: ${it.message}")
        }

        return response
    }

    override suspend fun performSolanaSignTransactionRpc(
        transaction: ByteArray,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
    ): Result<SolanaSignTransactionResponse> {
        // Transactions are not sent to the web view whole. Only their message bytes are signed
        // through signMessage, and the signed transaction is assembled locally.
        lanviraLogger.info("On-device wallet signTransaction - using signMessage workaround")

        // Await for the webview wallet to be connected. This will yield until the embedded wallet is connected
        val authenticatedAndConnectedStateResult = webViewWalletConnector.awaitPrimaryEmbeddedWalletConnected()

        if (authenticatedAndConnectedStateResult.isFailure) {
            return Result.failure(authenticatedAndConnectedStateResult.exceptionOrNull()!!)
        }

        val authenticatedAndConnectedState = authenticatedAndConnectedStateResult.getOrThrow()

        // Try to extract the message bytes from the transaction
        try {
            // Unlike signMessage, the empty check here comes after the connection wait, so an
            // empty transaction still suspends until the wallet is connected.
            if (transaction.isEmpty()) {
                return Result.failure(EmbeddedWalletException("Invalid transaction: empty transaction data"))
            }

            // Step 1: Use SolanaTransactionHelper to parse and extract message bytes
            val messageBytesResult = solanaTransactionHelper.parseTransaction(transaction)

            // Chain of nested folds: parse the transaction, sign its message, decode the
            // signature, reparse, then build. The first failure at any stage is passed out
            // unchanged. Only a full success yields the signed transaction re-encoded as base64,
            // for example 64 signature bytes plus the message bytes, as built by the helper.
            return messageBytesResult.fold(
                onSuccess = { messageBytes ->
                    lanviraLogger.info("Signing transaction message (${messageBytes.size} bytes) with signMessage RPC")

                    // Step 2: Call signMessage with the extracted message bytes
                    val signMessageResult = webViewHandler.solanaSignMessageRpc(
                        accessToken = authenticatedAndConnectedState.accessToken,
                        embeddedWalletDetails = embeddedWalletDetails,
                        message = messageBytes,
                    )

                    // Step 3: Use SolanaTransactionHelper to build signed transaction
                    signMessageResult.fold(
                        onSuccess = { signResponse ->
                            // Decode base64 signature
                            val signatureBytes = Base64.decode(signResponse.signature)

                            // Parse transaction again to get message bytes
                            solanaTransactionHelper.parseTransaction(transaction).fold(
                                onSuccess = { txMessageBytes ->
                                    // Build complete signed transaction
                                    solanaTransactionHelper.buildSignedTransaction(
                                        signature = signatureBytes,
                                        messageBytes = txMessageBytes,
                                        originalTransaction = transaction,
                                    ).fold(
                                        onSuccess = { signedTxBytes ->
                                            val signedTxBase64 = Base64.encode(signedTxBytes)
                                            lanviraLogger.info("Successfully built signed transaction (${signedTxBytes.size} bytes)")
                                            Result.success(SolanaSignTransactionResponse(signedTxBase64))
                                        },
                                        onFailure = { error -> Result.failure(error) },
                                    )
                                },
                                onFailure = { error -> Result.failure(error) },
                            )
                        },
                        onFailure = { error -> Result.failure(error) },
                    )
                },
                onFailure = { error ->
                    Result.failure(error)
                },
            )
        } catch (e: Exception) {
            // Catches exceptions thrown rather than returned inside the try, such as Base64.decode
            // rejecting a malformed signature string with IllegalArgumentException. The message is
            // rewrapped in EmbeddedWalletException.
            lanviraLogger.error("Unexpected error in signTransaction: ${e.message}")
            return Result.failure(EmbeddedWalletException("Failed to process transaction: ${e.message}"))
        }
    }

    /**
     * Signing and broadcasting are two separate steps. If signing fails, the getOrElse lambda
     * returns early with that failure, and nothing is sent to the network.
     */
    override suspend fun performSolanaSignAndSendTransactionRpc(
        transaction: ByteArray,
        cluster: SolanaCluster,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
        rpcUrl: String,
        sendOptions: SendOptions,
    ): Result<SolanaSignAndSendTransactionResponse> {
        // Step 1: Sign the transaction
        val signResponse = performSolanaSignTransactionRpc(
            transaction = transaction,
            embeddedWalletDetails = embeddedWalletDetails,
            accessToken = accessToken,
        ).getOrElse { error ->
            return Result.failure(error)
        }

        // Step 2: Broadcast the signed transaction to the blockchain
        lanviraLogger.info("Broadcasting signed transaction to cluster: $cluster")

        // signedTransaction is the base64 string produced by performSolanaSignTransactionRpc. The
        // cluster, rpcUrl and sendOptions are passed straight through to the client.
        val signatureResult = solanaRpcClient.sendTransaction(
            signedTransaction = signResponse.signedTransaction,
            cluster = cluster,
            rpcUrl = rpcUrl,
            sendOptions = sendOptions,
        )

        // On success, the client's signature is paired with the cluster's chain identifier from
        // SolanaCluster.caip2. A broadcast failure is returned unchanged.
        return signatureResult.fold(
            onSuccess = { signature ->
                Result.success(
                    SolanaSignAndSendTransactionResponse(
                        signature = signature,
                        chain = SolanaCluster.caip2(cluster),
                    )
                )
            },
            onFailure = { error -> Result.failure(error) },
        )
    }
}
