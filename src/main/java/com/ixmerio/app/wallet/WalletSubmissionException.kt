/*
 * Reports a failed submission with a user message, a broadcast flag and an optional transaction
 * id.
 */
package com.ixmerio.app.wallet

class WalletSubmissionException(
    val definitelyNotBroadcast: Boolean,
    val userMessage: String,
    val transactionId: String? = null,
) : Exception(userMessage) {
    /**
     * The message must be non-blank, at most 220 characters and free of control characters; a null
     * transactionId skips its own checks.
     */
    init {
        require(userMessage.isNotBlank())
        require(userMessage.length <= 220)
        require(userMessage.none { it.isISOControl() })
        transactionId?.let {
            require(it.length in 64..90)
            require(it.none { char -> char.isWhitespace() })
            require(it.none { char -> char.isISOControl() })
        }
    }
}
