/*
 * Confirmed launch record whose init rejects a bad user id or operation UUID, any non-canonical
 * address or signature, and an explorer URL other than the one mainnetTokenExplorerUrl derives
 * from the mint.
 */
package com.ixmerio.app.tokenlaunch

import com.ixmerio.app.wallet.canonicalSolanaPublicKey
import com.ixmerio.app.wallet.isCanonicalSolanaSignature
import java.time.Instant

data class ConfirmedTokenLaunchReceipt(
    val userId: String,
    val operationId: String,
    val walletAddress: String,
    val mintAddress: String,
    val configAddress: String,
    val poolAddress: String,
    val transactionId: String,
    val explorerUrl: String,
    val confirmedAt: Instant,
    val finalized: Boolean
) {
    init {
        require(safeIdentity(userId, 256) && isUuid(operationId))
        listOf(walletAddress, mintAddress, configAddress, poolAddress).forEach {
            require(canonicalSolanaPublicKey(it) == it)
        }
        require(isCanonicalSolanaSignature(transactionId))
        require(explorerUrl == mainnetTokenExplorerUrl(mintAddress))
    }
}
