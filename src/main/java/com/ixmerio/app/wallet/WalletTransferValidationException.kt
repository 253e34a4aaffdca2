/*
 * Validation failure carrying an error code and a user message.
 */
package com.ixmerio.app.wallet

class WalletTransferValidationException(
    val code: WalletTransferErrorCode,
    val userMessage: String,
) : IllegalArgumentException(userMessage) {
    /**
     * A blank message, one over 160 characters or one with control characters makes the
     * constructor throw.
     */
    init {
        require(userMessage.isNotBlank())
        require(userMessage.length <= 160)
        require(userMessage.none { it.isISOControl() })
    }
}
