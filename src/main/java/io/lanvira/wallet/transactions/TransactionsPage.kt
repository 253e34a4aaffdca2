package io.lanvira.wallet.transactions

/**
 * Represents a page of transactions.
 *
 * @property transactions The transactions in this page
 * @property nextCursor Cursor for fetching the next page
 */
public data class TransactionsPage(
    val transactions: List<Transaction>,
    val nextCursor: String?,
)
