/*
 * Holds one validated buy request whose constructor rejects any field outside its allowed form or
 * range, so every instance satisfies these checks. The companion factory supplies a fresh
 * operation ID and a default slippage.
 */
package com.ixmerio.app.communitybuy

import com.ixmerio.app.wallet.canonicalSolanaPublicKey
import java.util.Locale
import java.util.UUID

data class CommunityBuyRequest(
    val operationId: String,
    val userId: String,
    val walletId: String,
    val walletAddress: String,
    val mintAddress: String,
    val amountInLamports: Long,
    val slippageBps: Int,
) {
    /**
     * Each require throws IllegalArgumentException, so an invalid request can never be
     * constructed.
     */
    init {
        // Round-tripping through UUID demands the exact lowercase hyphenated form; an uppercase ID
        // parses but fails the comparison.
        require(UUID.fromString(operationId).toString() == operationId)
        require(userId.isNotBlank() && userId.length <= 256 && userId.none(Char::isWhitespace))
        require(walletId.isNotBlank() && walletId.length <= 200 && walletId.none(Char::isWhitespace))
        // The address must already be unchanged by canonicalSolanaPublicKey, not merely
        // convertible to it.
        require(canonicalSolanaPublicKey(walletAddress) == walletAddress)
        require(canonicalSolanaPublicKey(mintAddress) == mintAddress)
        // The native SOL (wrapped) mint cannot be bought
        require(mintAddress != "So11111111111111111111111111111111111111112")
        // Inclusive range, from 0.0001 SOL to 1 SOL, since 1 SOL is 1,000,000,000 lamports.
        require(amountInLamports in 100_000L..1_000_000_000L)
        // Basis points, so 1 to 500 means 0.01% to 5%.
        require(slippageBps in 1..500)
    }

    companion object {
        fun create(
            userId: String,
            walletId: String,
            walletAddress: String,
            mintAddress: String,
            amountInLamports: Long,
            slippageBps: Int = 100,
        ): CommunityBuyRequest = CommunityBuyRequest(
            operationId = UUID.randomUUID().toString().lowercase(Locale.US),
            userId = userId,
            walletId = walletId,
            walletAddress = walletAddress,
            mintAddress = mintAddress,
            amountInLamports = amountInLamports,
            slippageBps = slippageBps,
        )
    }
}
