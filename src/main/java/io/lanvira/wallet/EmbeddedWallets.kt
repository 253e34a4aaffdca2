/*
 * Implements the public Ethereum and Solana wallet types over one EmbeddedWalletDetails each. A
 * shared base serves the address, id and stack from those details and fetches transaction history
 * by wallet id. Each wallet is its own provider, and every signing call forwards the same details
 * to EmbeddedWalletManager, which holds the token and chooses how to run the call. kotlin-inject
 * builds each wallet with the details passed in as an assisted argument and the manager and
 * services injected.
 */
package io.lanvira.wallet

import io.lanvira.wallet.ethereum.EmbeddedEthereumWallet
import io.lanvira.wallet.ethereum.EmbeddedEthereumWalletProvider
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.ethereum.EthereumRpcResponse
import io.lanvira.wallet.solana.EmbeddedSolanaWallet
import io.lanvira.wallet.solana.EmbeddedSolanaWalletProvider
import io.lanvira.wallet.solana.SendOptions
import io.lanvira.wallet.solana.SolanaCluster
import io.lanvira.wallet.transactions.GetTransactionsParams
import io.lanvira.wallet.transactions.TransactionChain
import io.lanvira.wallet.transactions.TransactionsPage
import io.lanvira.wallet.transactions.WalletTransactionService
import me.tatarka.inject.annotations.Assisted
import me.tatarka.inject.annotations.Inject

// A user's embedded wallets as LanviraUser lists them, made from their details; their calls go
// through the EmbeddedWalletManager, and their history through the WalletTransactionService.

internal abstract class RealEmbeddedWallet(
    protected val details: EmbeddedWalletDetails,
    private val walletTransactionService: WalletTransactionService,
) : EmbeddedWallet {
    override val address: String get() = details.address
    /**
     * The id can be null, and getTransactions depends on it being present.
     */
    override val id: String? get() = details.id

    override fun getLanviraStack(): LanviraStack = details.lanviraStack

    /**
     * A wallet without an id fails at once with EmbeddedWalletException, and the transaction
     * service is never called.
     */
    override suspend fun getTransactions(params: GetTransactionsParams<out TransactionChain>): Result<TransactionsPage> =
        details.id?.let { walletTransactionService.getTransactions(it, params) }
            ?: Result.failure(EmbeddedWalletException("Wallet ID is required"))
}

@Inject
internal class RealEmbeddedEthereumWallet(
    @Assisted details: EmbeddedWalletDetails,
    private val embeddedWalletManager: EmbeddedWalletManager,
    walletTransactionService: WalletTransactionService,
) : RealEmbeddedWallet(details, walletTransactionService), EmbeddedEthereumWallet, EmbeddedEthereumWalletProvider {
    /**
     * Returns the wallet itself, so wallet.provider.request(...) runs request on this same
     * instance.
     */
    override val provider: EmbeddedEthereumWalletProvider get() = this

    /**
     * Membership is an exact, case-sensitive string match: "personal_sign" goes to ethereumRpc
     * with this wallet's details, while "eth_getBalance" goes to performJsonRpc, which takes no
     * wallet details.
     */
    override suspend fun request(request: EthereumRpcRequest): Result<EthereumRpcResponse> =
        if (request.method in SIGNING_METHODS) embeddedWalletManager.ethereumRpc(details, request)
        else embeddedWalletManager.performJsonRpc(request)

    /**
     * A method missing from this set is never signed; it is sent to the chain's node as a plain
     * read call.
     */
    private companion object {
        /** The methods the wallet's stack signs (WalletRpcExecutor.performEthRpc). */
        val SIGNING_METHODS = setOf("eth_sendTransaction", "eth_sign", "eth_signTransaction", "personal_sign", "secp256k1_sign", "eth_signTypedData_v4")
    }
}

@Inject
internal class RealEmbeddedSolanaWallet(
    @Assisted details: EmbeddedWalletDetails,
    private val embeddedWalletManager: EmbeddedWalletManager,
    walletTransactionService: WalletTransactionService,
) : RealEmbeddedWallet(details, walletTransactionService), EmbeddedSolanaWallet, EmbeddedSolanaWalletProvider {
    override val provider: EmbeddedSolanaWalletProvider get() = this

    /**
     * Signing is carried out by the manager using this wallet's details; the wallet only picks the
     * manager call that matches the request.
     */
    override suspend fun signMessage(message: ByteArray) = embeddedWalletManager.solanaSignMessageRpc(details, message)

    override suspend fun signTransaction(transaction: ByteArray) = embeddedWalletManager.solanaSignTransactionRpc(details, transaction)

    /**
     * The defaults for rpcUrl and sendOptions come from the interface, so a caller that passes
     * only a cluster gets that cluster's public endpoint.
     */
    override suspend fun signAndSendTransaction(transaction: ByteArray, cluster: SolanaCluster, rpcUrl: String, sendOptions: SendOptions) =
        embeddedWalletManager.solanaSignAndSendTransactionRpc(details, transaction, cluster, rpcUrl, sendOptions)
}
