/*
 * Holds the result of submitting a token launch. Construction throws IllegalArgumentException
 * unless operationId passes isUuid and transactionId passes isCanonicalSolanaSignature.
 */
package com.ixmerio.app.tokenlaunch

import com.ixmerio.app.wallet.isCanonicalSolanaSignature
import java.time.Instant

data class TokenLaunchSubmission(
    val operationId: String,
    val state: TokenLaunchSubmissionState,
    val transactionId: String,
    val idempotent: Boolean,
    val submittedAt: Instant,
) {
    init {
        require(isUuid(operationId))
        require(isCanonicalSolanaSignature(transactionId))
    }
}
