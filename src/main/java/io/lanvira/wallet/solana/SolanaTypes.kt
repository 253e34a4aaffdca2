package io.lanvira.wallet.solana

import io.lanvira.wallet.EmbeddedWallet
import io.lanvira.wallet.EmbeddedWalletDetails
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/**
 * An embedded Solana wallet of the user.
 */
public interface EmbeddedSolanaWallet : EmbeddedWallet {
    val provider: EmbeddedSolanaWalletProvider
}

/**
 * Signs with the wallet's key: a message, a transaction, or a transaction that is then sent to
 * the cluster.
 */
public interface EmbeddedSolanaWalletProvider {
    suspend fun signMessage(message: ByteArray): Result<SolanaSignMessageResponse>

    suspend fun signTransaction(transaction: ByteArray): Result<SolanaSignTransactionResponse>

    suspend fun signAndSendTransaction(
        transaction: ByteArray,
        cluster: SolanaCluster,
        rpcUrl: String = SolanaCluster.rpcUrl(cluster),
        sendOptions: SendOptions = SendOptions(),
    ): Result<SolanaSignAndSendTransactionResponse>
}

public fun interface EmbeddedSolanaWalletFactory {
    fun create(embeddedWalletDetails: EmbeddedWalletDetails): EmbeddedSolanaWallet
}

/**
 * The Solana network a signed transaction is sent to.
 */
public enum class SolanaCluster {
    MainnetBeta,
    Devnet,
    Testnet,
    ;

    public companion object {
        fun rpcUrl(cluster: SolanaCluster): String =
            when (cluster) {
                MainnetBeta -> "https://api.mainnet-beta.solana.com"
                Devnet -> "https://api.devnet.solana.com"
                Testnet -> "https://api.testnet.solana.com"
            }

        /**
         * The cluster's CAIP-2 chain id (solana:<genesis hash prefix>).
         */
        fun caip2(cluster: SolanaCluster): String =
            when (cluster) {
                MainnetBeta -> "solana:5eykt4UsFv8P8NJdTREpY1vzqKqZKvdp"
                Devnet -> "solana:EtWTRABZaYq6iMfeYKouRu166VU2xqa1"
                Testnet -> "solana:4uhcVJyU9pJkvQyS88uRDiswHXSCkY3z"
            }
    }
}

public data class SolanaSignMessageResponse(val signature: String)

public data class SolanaSignTransactionResponse(val signedTransaction: String)

public data class SolanaSignAndSendTransactionResponse(val signature: String, val chain: String)

/**
 * Sends signed transactions to a Solana node.
 */
public interface SolanaRpcClient {
    suspend fun sendTransaction(signedTransaction: String, cluster: SolanaCluster, rpcUrl: String?, sendOptions: SendOptions?): Result<String>
}

/**
 * Reads a serialized transaction's message and puts a signature into it.
 */
public interface SolanaTransactionHelper {
    fun parseTransaction(transactionBytes: ByteArray): Result<ByteArray>

    fun buildSignedTransaction(signature: ByteArray, messageBytes: ByteArray, originalTransaction: ByteArray?): Result<ByteArray>
}

@Serializable
public data class SolanaRpcRequest(
    val method: String,
    val params: JsonArray,
    val id: String,
    val jsonrpc: String,
)

@Serializable
public data class SolanaRpcResponse(
    val result: String? = null,
    val error: Error? = null,
) {
    @Serializable
    public data class Error(val code: Int, val message: String)
}
