package io.lanvira.wallet.transactions

/**
 * Represents a transaction with details.
 */
public data class Transaction(
    val caip2: String,
    val transactionHash: String?,
    val userOperationHash: String?,
    val status: TransactionStatus,
    val createdAt: Long,
    val sponsored: Boolean,
    val lanviraTransactionId: String?,
    val walletId: String,
    val details: TransactionDetails?,
)
