/*
 * Snapshot of one buy operation's observed state, with derived checks for verified purchase,
 * current holding and terminal state.
 */
package com.ixmerio.app.communitybuy

import com.ixmerio.app.wallet.isCanonicalSolanaSignature
import java.math.BigInteger
import java.time.Instant

data class CommunityBuyStatus(
    val operationId: String,
    val state: CommunityBuyStatusState,
    val transactionId: String?,
    val isFinalized: Boolean,
    val message: String?,
    val observedAt: Instant,
    val walletAddress: String,
    val mintAddress: String,
    val poolAddress: String,
    val amountInLamports: Long,
    val tokenAmountReceived: BigInteger?,
    val walletTokenBalanceRaw: BigInteger?,
) {
    /**
     * A null received amount counts as zero, so it never verifies.
     */
    val isVerifiedPurchase: Boolean
        get() = state == CommunityBuyStatusState.CONFIRMED &&
            isFinalized &&
            transactionId?.let(::isCanonicalSolanaSignature) == true &&
            (tokenAmountReceived ?: BigInteger.ZERO) > BigInteger.ZERO

    /**
     * Verified and still held; for example, 5 tokens received but a zero wallet balance gives
     * false.
     */
    val isCurrentlyHeld: Boolean
        get() = isVerifiedPurchase && (walletTokenBalanceRaw ?: BigInteger.ZERO) > BigInteger.ZERO

    /**
     * CONFIRMED but not finalized stays non-terminal, as do COMMITTED, BROADCAST and UNKNOWN.
     */
    val isTerminal: Boolean
        get() = (state == CommunityBuyStatusState.CONFIRMED && isFinalized) ||
            state == CommunityBuyStatusState.FAILED ||
            state == CommunityBuyStatusState.EXPIRED
}
