package com.ixmerio.app.wallet

/**
 * Why a transfer draft was refused before anything reached the backend.
 */
enum class WalletTransferErrorCode {
    INVALID_SESSION,
    INVALID_RECIPIENT,
    SELF_TRANSFER,
    INVALID_AMOUNT,
}
