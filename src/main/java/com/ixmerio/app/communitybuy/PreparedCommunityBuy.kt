/*
 * Carries a prepared buy quote with its unsigned transaction and message bytes, and blocks use of
 * the quote once it has expired.
 */
package com.ixmerio.app.communitybuy

import java.math.BigInteger
import java.time.Instant

/**
 * User-auditable quote and the unsigned transaction prepared for it.
 * Private raw bytes are deliberately kept off toString().
 */
internal class PreparedCommunityBuy(
    val request: CommunityBuyRequest,
    val poolAddress: String,
    val configAddress: String,
    val tokenDecimals: Int,
    val expectedAmountOut: BigInteger,
    val minimumAmountOut: BigInteger,
    val estimatedFeeLamports: Long,
    val maximumWalletDebitLamports: Long,
    val observedSlot: Long,
    val recentBlockhash: String,
    val lastValidBlockHeight: Long,
    val preparedAt: Instant,
    val expiresAt: Instant,
    val transactionSha256: String,
    transaction: ByteArray,
    message: ByteArray
) {
    /**
     * The bytes are copied here and again by each accessor, so later changes to the caller's
     * arrays or to returned arrays never alter the stored bytes.
     */
    private val immutableTransaction = transaction.copyOf()
    private val immutableMessage = message.copyOf()

    fun unsignedTransactionBytes(): ByteArray = immutableTransaction.copyOf()
    internal fun messageBytes(): ByteArray = immutableMessage.copyOf()

    /**
     * Returns this so calls can be chained. A now equal to expiresAt already counts as expired and
     * throws CommunityBuyException with EXPIRED.
     */
    fun requireUsable(now: Instant = Instant.now()): PreparedCommunityBuy {
        if (!now.isBefore(expiresAt)) {
            throw CommunityBuyException(
                CommunityBuyFailure.EXPIRED,
                "This quote expired. Review a fresh quote before signing."
            )
        }
        return this
    }
}
