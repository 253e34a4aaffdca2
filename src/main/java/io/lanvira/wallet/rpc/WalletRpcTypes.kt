/*
 * Defines how signing calls reach a wallet's stack. A factory returns an executor for each
 * wallet's details, and every executor call takes those details and an access token and gives a
 * typed Result. The serializable request bodies are the forms an RPC takes when sent to the
 * embedded-wallet page, told apart by their serial names inside one sealed hierarchy.
 */
package io.lanvira.wallet.rpc

import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.ethereum.EthereumRpcResponse
import io.lanvira.wallet.solana.SendOptions
import io.lanvira.wallet.solana.SolanaCluster
import io.lanvira.wallet.solana.SolanaSignAndSendTransactionResponse
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Runs a wallet's signing calls on its stack.
 */
public interface WalletRpcExecutor {
    /**
     * Takes a full Ethereum request; which of its methods are signing ones is decided by the
     * caller before this call.
     */
    suspend fun performEthRpc(request: EthereumRpcRequest, embeddedWalletDetails: EmbeddedWalletDetails, accessToken: String): Result<EthereumRpcResponse>

    suspend fun performSolanaSignMessageRpc(message: ByteArray, embeddedWalletDetails: EmbeddedWalletDetails, accessToken: String): Result<SolanaSignMessageResponse>

    suspend fun performSolanaSignTransactionRpc(
        transaction: ByteArray,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
    ): Result<SolanaSignTransactionResponse>

    /**
     * Besides signing, it needs the cluster, an RPC endpoint and send options, because the signed
     * transaction is also submitted.
     */
    suspend fun performSolanaSignAndSendTransactionRpc(
        transaction: ByteArray,
        cluster: SolanaCluster,
        embeddedWalletDetails: EmbeddedWalletDetails,
        accessToken: String,
        rpcUrl: String,
        sendOptions: SendOptions,
    ): Result<SolanaSignAndSendTransactionResponse>
}

/**
 * The executor for a wallet (by its stack).
 */
public fun interface WalletRpcExecutorFactory {
    /**
     * Called once per wallet's details, so wallets on different stacks can get different
     * executors.
     */
    fun create(embeddedWalletDetails: EmbeddedWalletDetails): WalletRpcExecutor
}

/**
 * The request of an embedded-wallet page RPC, by kind ("method" of the page's rpc event).
 */
@Serializable
public sealed class WalletRpcRequestBody

/**
 * This SerialName is the discriminator value that sealed-class serialization writes for the body,
 * so it must match what the page expects.
 */
@Serializable
@SerialName("ethereum")
public data class EthereumRpcRequestBody(val method: String, val params: List<String>) : WalletRpcRequestBody()

/**
 * kotlinx.serialization writes a ByteArray as a JSON array of signed byte numbers (-128..127), not
 * as a base64 string.
 */
@Serializable
public data class SolanaSignMessageParams(val messageBytes: ByteArray)

/**
 * Shares the sealed hierarchy with the Ethereum body; only the serial name tells the two apart.
 */
@Serializable
@SerialName("solana_signMessage")
public data class SolanaSignMessageRequest(val params: SolanaSignMessageParams) : WalletRpcRequestBody()

@Serializable
public data class SolanaSignTransactionParams(val transactionBytes: ByteArray)

@Serializable
@SerialName("solana_signTransaction")
public data class SolanaSignTransactionRequest(val params: SolanaSignTransactionParams) : WalletRpcRequestBody()
