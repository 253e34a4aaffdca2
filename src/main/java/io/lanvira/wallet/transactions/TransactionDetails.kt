/*
 * Holds a transaction's parties, chain and asset, with the amount kept as a raw string plus its
 * decimals count.
 */
package io.lanvira.wallet.transactions

public data class TransactionDetails(
    val type: TransactionType,
    val sender: String,
    val senderLanviraUserId: String?,
    val recipient: String,
    val recipientLanviraUserId: String?,
    val chain: String,
    val asset: String,
    val rawValue: String,
    val rawValueDecimals: Int,
    val displayValues: Map<String, String>,
)
