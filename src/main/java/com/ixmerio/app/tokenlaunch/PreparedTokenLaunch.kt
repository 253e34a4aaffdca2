/*
 * Holds a prepared launch transaction with its addresses, fee and balance figures, chain timing
 * data and expiry. The transaction and message bytes are copied on entry and again on every read,
 * so stored arrays never alias caller arrays. requireUsable returns the same instance before
 * expiresAt and otherwise throws an EXPIRED TokenLaunchException.
 */
package com.ixmerio.app.tokenlaunch

import java.time.Instant

class PreparedTokenLaunch(
    val request: TokenLaunchRequest,
    val mintAddress: String,
    val configAddress: String,
    val poolAddress: String,
    val estimatedFeeLamports: Long,
    val maximumWalletDebitLamports: Long,
    val balanceLamports: Long,
    val simulationUnitsConsumed: Int,
    val observedSlot: Long,
    val recentBlockhash: String,
    val lastValidBlockHeight: Long,
    val preparedAt: Instant,
    val expiresAt: Instant,
    val transactionSha256: String,
    transactionBytes: ByteArray,
    messageBytes: ByteArray,
) {
    // Defensive copies so callers cannot mutate the prepared transaction.
    private val immutableTransaction = transactionBytes.copyOf()
    private val immutableMessage = messageBytes.copyOf()

    fun partiallySignedTransactionBytes(): ByteArray = immutableTransaction.copyOf()

    internal fun exactMessageBytes(): ByteArray = immutableMessage.copyOf()

    fun requireUsable(now: Instant = Instant.now()): PreparedTokenLaunch {
        // The check also fails when now equals expiresAt, so the last usable instant is just
        // before expiresAt.
        if (!now.isBefore(expiresAt)) {
            throw TokenLaunchException(
                TokenLaunchFailureCode.EXPIRED,
                "This launch preparation expired. Prepare it again before signing.",
                true,
                false,
            )
        }
        return this
    }
}
