/*
 * Holds one verified community-purchase receipt, and its constructor rejects any field that fails
 * validation, so every instance has already passed these checks.
 */
package com.ixmerio.app.communitybuy

import com.ixmerio.app.wallet.canonicalSolanaPublicKey
import com.ixmerio.app.wallet.isCanonicalSolanaSignature
import java.math.BigInteger
import java.time.Instant

internal data class CommunityPurchasedToken(
    val mintAddress: String,
    val poolAddress: String,
    val transactionId: String,
    val verifiedAt: Instant,
    val lastVerifiedTokenBalanceRaw: BigInteger
) {
    init {
        // An address is accepted only if canonicalization returns it unchanged; each failed
        // require throws IllegalArgumentException.
        require(canonicalSolanaPublicKey(mintAddress) == mintAddress)
        require(canonicalSolanaPublicKey(poolAddress) == poolAddress)
        require(isCanonicalSolanaSignature(transactionId))
        require(lastVerifiedTokenBalanceRaw >= BigInteger.ZERO)
    }
}
