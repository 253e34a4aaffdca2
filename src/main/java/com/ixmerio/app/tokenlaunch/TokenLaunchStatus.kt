/*
 * Records one observed state of a launch operation together with its mint, config and pool
 * addresses. Its init block throws IllegalArgumentException on a malformed id, signature, address
 * or message. terminal is true only when the status is finalized and its state is CONFIRMED,
 * FAILED or EXPIRED. A finalized COMMITTED, BROADCAST or UNKNOWN status is not terminal.
 */
package com.ixmerio.app.tokenlaunch

import com.ixmerio.app.wallet.canonicalSolanaPublicKey
import com.ixmerio.app.wallet.isCanonicalSolanaSignature
import java.time.Instant

data class TokenLaunchStatus(
    val operationId: String,
    val state: TokenLaunchStatusState,
    val transactionId: String?,
    val isFinalized: Boolean,
    val message: String?,
    val observedAt: Instant,
    val mintAddress: String,
    val configAddress: String,
    val poolAddress: String,
    val explorerUrl: String,
) {
    init {
        // Unlike the request, this check does not require a lowercase id.
        require(isUuid(operationId))
        require(transactionId == null || isCanonicalSolanaSignature(transactionId))
        require(canonicalSolanaPublicKey(mintAddress) == mintAddress)
        require(canonicalSolanaPublicKey(configAddress) == configAddress)
        require(canonicalSolanaPublicKey(poolAddress) == poolAddress)
        require(message == null || (message.length in 1..240 && message.none { it.isISOControl() }))
    }

    val terminal: Boolean
        get() = isFinalized && state in setOf(
            TokenLaunchStatusState.CONFIRMED,
            TokenLaunchStatusState.FAILED,
            TokenLaunchStatusState.EXPIRED,
        )
}
