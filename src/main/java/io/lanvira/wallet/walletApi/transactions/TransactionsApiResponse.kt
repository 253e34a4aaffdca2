/*
 * Decodes one page of a wallet's transaction history and maps it onto the app's TransactionsPage.
 * ApiTransaction and ApiTransactionDetails mirror Transaction and TransactionDetails field for
 * field, and toTransactionsPage copies them across positionally. nextCursor is passed through
 * unchanged.
 */
package io.lanvira.wallet.walletApi.transactions

import io.lanvira.wallet.transactions.Transaction
import io.lanvira.wallet.transactions.TransactionDetails
import io.lanvira.wallet.transactions.TransactionStatus
import io.lanvira.wallet.transactions.TransactionType
import io.lanvira.wallet.transactions.TransactionsPage
import kotlinx.serialization.Serializable

/**
 * A page of GET wallets/{walletId}/transactions.
 */
@Serializable
public data class TransactionsApiResponse(val transactions: List<ApiTransaction>, val nextCursor: String? = null) {
    /**
     * Its defaults let an entry without hashes, sponsorship flag, id or details still decode.
     */
    @Serializable
    public data class ApiTransaction(
        val caip2: String,
        val transactionHash: String? = null,
        val userOperationHash: String? = null,
        val status: TransactionStatus,
        val createdAt: Long,
        val sponsored: Boolean = false,
        val lanviraTransactionId: String? = null,
        val walletId: String,
        val details: ApiTransactionDetails? = null,
    )

    /**
     * displayValues becomes an empty map when the field is absent.
     */
    @Serializable
    public data class ApiTransactionDetails(
        val type: TransactionType,
        val sender: String,
        val senderLanviraUserId: String? = null,
        val recipient: String,
        val recipientLanviraUserId: String? = null,
        val chain: String,
        val asset: String,
        val rawValue: String,
        val rawValueDecimals: Int,
        val displayValues: Map<String, String> = emptyMap(),
    )
}

public fun TransactionsApiResponse.toTransactionsPage(): TransactionsPage =
    TransactionsPage(
        transactions.map {
            // details stays null when the API sent none.
            Transaction(
                it.caip2, it.transactionHash, it.userOperationHash, it.status, it.createdAt, it.sponsored, it.lanviraTransactionId, it.walletId,
                it.details?.run {
                    // The arguments are positional, so reordering TransactionDetails' constructor
                    // would silently swap values between its many String fields.
                    TransactionDetails(type, sender, senderLanviraUserId, recipient, recipientLanviraUserId, chain, asset, rawValue, rawValueDecimals, displayValues)
                },
            )
        },
        nextCursor,
    )
