package com.ixmerio.app.wallet

import com.ixmerio.app.auth.UserWallet
import java.math.BigDecimal

/**
 * One transfer in the wallet's history, from prepare to its last known status.
 */
data class TransferJournalRecord(
    val operationId: TransferOperationId,
    val userId: String,
    val senderAddress: String,
    val recipientAddress: String,
    val assetSymbol: String,
    val amount: BigDecimal,
    val transactionId: String?,
    val status: TransferStatus?,
    val createdAtEpochMillis: Long,
)

/**
 * Only the signed-in user's transfers from one of their verified wallets; nothing without a user.
 */
fun filterHomeWalletTransactions(
    transactions: List<TransferJournalRecord>,
    authenticatedUserId: String?,
    verifiedWallets: List<UserWallet>,
): List<TransferJournalRecord> {
    if (authenticatedUserId == null) return emptyList()
    val addresses = verifiedWallets.map { it.address }.toSet()
    return transactions.filter { it.userId == authenticatedUserId && it.senderAddress in addresses }
}
