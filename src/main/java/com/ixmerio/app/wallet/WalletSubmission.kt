/*
 * Records a transaction sent to a network for a transfer operation.
 */
package com.ixmerio.app.wallet

data class WalletSubmission(
    val operationId: TransferOperationId,
    val networkId: WalletNetworkId,
    val transactionId: String,
    val submittedAtEpochMillis: Long,
) {
    /**
     * A failed check throws IllegalArgumentException, so no instance holds a 63-character id or a
     * negative timestamp.
     */
    init {
        require(transactionId.length in 64..90)
        require(transactionId.none { it.isWhitespace() })
        require(transactionId.none { it.isISOControl() })
        require(submittedAtEpochMillis >= 0L)
    }
}
