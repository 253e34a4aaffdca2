/*
 * Throws WalletTransferValidationException; the Nothing return lets callers use it in expressions.
 */
package com.ixmerio.app.wallet

internal fun transferValidationFailure(
    code: WalletTransferErrorCode,
    message: String,
): Nothing = throw WalletTransferValidationException(code, message)
