package com.ixmerio.app.wallet

import java.math.BigDecimal

/**
 * A draft the backend has accepted, with what the user reviews before sending it.
 */
class PreparedTransfer(
    val draft: TransferDraft,
    val review: Review,
) {
    class Review(
        val operationId: TransferOperationId,
        val networkId: WalletNetworkId,
        val assetSymbol: String,
        val amount: BigDecimal,
        val recipientAddress: String,
        val networkFee: BigDecimal,
        val feeSymbol: String,
    )
}
