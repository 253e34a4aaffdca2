package io.lanvira.wallet.transactions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The chain whose transactions a history call asks for.
 */
public sealed class TransactionChain {
    public data object Ethereum : TransactionChain()

    public data object Solana : TransactionChain()
}

public fun TransactionChain.toApiValue(): String =
    when (this) {
        TransactionChain.Ethereum -> "ethereum"
        TransactionChain.Solana -> "solana"
    }

/**
 * A history call's filters: the chain, assets or token addresses, one transaction hash, and the
 * page (cursor, limit).
 */
public data class GetTransactionsParams<T : TransactionChain>(
    val chain: T,
    val assets: List<String>? = null,
    val tokens: List<String>? = null,
    val txHash: String? = null,
    val cursor: String? = null,
    val limit: Int? = null,
    val includeArchived: Boolean? = null,
)

@Serializable
public enum class TransactionStatus {
    @SerialName("pending")
    Pending,

    @SerialName("confirmed")
    Confirmed,

    @SerialName("failed")
    Failed,
}

@Serializable
public enum class TransactionType {
    @SerialName("transfer_sent")
    TransferSent,

    @SerialName("transfer_received")
    TransferReceived,
}

/**
 * A wallet's transaction history (Wallet API).
 */
public interface WalletTransactionService {
    suspend fun getTransactions(walletId: String, params: GetTransactionsParams<out TransactionChain>): Result<TransactionsPage>
}
