package io.lanvira.wallet

import io.lanvira.wallet.ethereum.EthereumChain
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.ethereum.EthereumRpcResponse
import io.lanvira.wallet.solana.SendOptions
import io.lanvira.wallet.solana.SolanaCluster
import io.lanvira.wallet.solana.SolanaSignAndSendTransactionResponse
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

public enum class ChainType {
    Ethereum,
    Solana,
    ;

    /**
     * The chain's name as the embedded-wallet page and the service write it.
     */
    fun getChainTypeName(): String = name.lowercase()
}

/**
 * Where a wallet's key is used: on the device (the embedded-wallet page) or in the service's
 * secure enclave (the Wallet API).
 */
public enum class LanviraStack {
    TEE,
    OnDevice,
}

/**
 * The kind of external wallet a user signed in with (sent with SIWE/SIWS as its name).
 */
public enum class WalletClientType {
    MetaMask,
    Coinbase,
    Rainbow,
    Phantom,
    Solflare,
    Backpack,
    Other,
}

public class EmbeddedWalletException(message: String) : Exception(message)

/**
 * A wallet the service keeps for the user.
 */
public interface EmbeddedWallet {
    val address: String
    val id: String?

    fun getLanviraStack(): LanviraStack

    /**
     * The wallet's transaction history (Wallet API), a page at a time.
     */
    suspend fun getTransactions(
        params: io.lanvira.wallet.transactions.GetTransactionsParams<out io.lanvira.wallet.transactions.TransactionChain>,
    ): Result<io.lanvira.wallet.transactions.TransactionsPage>
}

/**
 * One embedded wallet as the wallet calls take it; entropyWalletDetails names the wallet whose
 * entropy it derives from.
 */
@Serializable
public data class EmbeddedWalletDetails(
    val id: String?,
    val address: String,
    val chainId: String?,
    val chainType: ChainType,
    val hdWalletIndex: Int,
    val imported: Boolean,
    val lanviraStack: LanviraStack,
    val entropyWalletDetails: EntropyWalletDetails,
) {
    @Serializable
    public data class EntropyWalletDetails(
        val entropyId: String,
        val entropyIdVerifier: String,
        val address: String,
    )
}

/**
 * Creates the user's embedded wallets and runs their RPC calls (RealEmbeddedWalletManager).
 */
public interface EmbeddedWalletManager {
    suspend fun createEthereumWallet(allowAdditional: Boolean): Result<String>

    suspend fun createSolanaWallet(allowAdditional: Boolean): Result<String>

    suspend fun performJsonRpc(request: EthereumRpcRequest): Result<EthereumRpcResponse>

    fun switchChain(chain: EthereumChain)

    suspend fun ethereumRpc(embeddedWalletDetails: EmbeddedWalletDetails, request: EthereumRpcRequest): Result<EthereumRpcResponse>

    suspend fun solanaSignMessageRpc(embeddedWalletDetails: EmbeddedWalletDetails, message: ByteArray): Result<SolanaSignMessageResponse>

    suspend fun solanaSignTransactionRpc(embeddedWalletDetails: EmbeddedWalletDetails, transaction: ByteArray): Result<SolanaSignTransactionResponse>

    suspend fun solanaSignAndSendTransactionRpc(
        embeddedWalletDetails: EmbeddedWalletDetails,
        transaction: ByteArray,
        cluster: SolanaCluster,
        rpcUrl: String,
        sendOptions: SendOptions,
    ): Result<SolanaSignAndSendTransactionResponse>

    fun connectWalletIfNeeded()
}

/**
 * Ethereum read calls (JSON-RPC to the chain's node).
 */
public interface EmbeddedWalletRepository {
    suspend fun handleJsonRpc(request: EthereumRpcRequest, chain: EthereumChain): Result<EthereumRpcResponse>
}

@Serializable
public data class JsonRpcRequest(
    val method: String,
    val params: List<String>,
    val id: String,
    val jsonrpc: String,
)

@Serializable
public data class RpcResponseData(
    val result: String? = null,
    val error: RpcError? = null,
) {
    @Serializable
    public data class RpcError(val message: String)
}

/**
 * Drops the key the user signer keeps (on logout).
 */
public interface UserSignerKeyManager {
    suspend fun clearStoredKey()
}

/**
 * A signer to add to a wallet, and the policies it is held to (null: the wallet's own).
 */
public data class SignerInput(val signerId: String, val policyIds: List<String>? = null)
