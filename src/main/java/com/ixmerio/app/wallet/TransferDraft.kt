package com.ixmerio.app.wallet

import java.math.BigDecimal

/**
 * A transfer the user has entered and that passed the local checks: a Solana recipient other than
 * the sender and a positive amount with no more decimals than the asset has.
 */
class TransferDraft private constructor(
    val session: TransferSessionIdentity,
    val assetId: WalletAssetId,
    val recipientAddress: String,
    val amount: BigDecimal,
) {
    companion object {
        fun create(
            session: TransferSessionIdentity,
            assetId: WalletAssetId,
            recipientAddress: String,
            amountInput: String,
        ): TransferDraft {
            val recipient = canonicalSolanaPublicKey(recipientAddress)
                ?: transferValidationFailure(
                    WalletTransferErrorCode.INVALID_RECIPIENT,
                    "Enter a valid Solana address.",
                )
            if (recipient == session.senderAddress) {
                transferValidationFailure(WalletTransferErrorCode.SELF_TRANSFER, "You cannot send to this wallet.")
            }
            val amount = amountInput.toBigDecimalOrNull()
                ?.takeIf { it.signum() > 0 && it.stripTrailingZeros().scale() <= assetDecimals(assetId) }
                ?: transferValidationFailure(WalletTransferErrorCode.INVALID_AMOUNT, "Enter an amount above zero.")
            return TransferDraft(session, assetId, recipient, amount.stripTrailingZeros())
        }
    }
}

internal fun assetDecimals(assetId: WalletAssetId): Int = when (assetId) {
    WalletAssetId.SOLANA_SOL -> 9
    WalletAssetId.SOLANA_USDC -> 6
}

internal fun assetSymbol(assetId: WalletAssetId): String = when (assetId) {
    WalletAssetId.SOLANA_SOL -> "SOL"
    WalletAssetId.SOLANA_USDC -> "USDC"
}
