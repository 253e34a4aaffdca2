package com.ixmerio.app.wallet

/**
 * The signed-in user and the wallet a transfer is sent from.
 */
class TransferSessionIdentity private constructor(
    val userId: String,
    val walletId: String,
    val networkId: WalletNetworkId,
    val senderAddress: String,
) {
    companion object {
        fun create(
            userId: String,
            walletId: String,
            networkId: WalletNetworkId,
            senderAddress: String,
        ): TransferSessionIdentity {
            if (userId.isBlank() || userId.any { it.isWhitespace() || it.isISOControl() }) {
                transferValidationFailure(WalletTransferErrorCode.INVALID_SESSION, "Sign in again to send.")
            }
            val sender = canonicalSolanaPublicKey(senderAddress)
                ?: transferValidationFailure(WalletTransferErrorCode.INVALID_SESSION, "This wallet cannot send.")
            return TransferSessionIdentity(userId, walletId, networkId, sender)
        }
    }
}
