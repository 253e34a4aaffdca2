/*
 * Holds at most one pending token scan as observable state: offer replaces it, consume clears it
 * only if unchanged, and discardOtherOwner clears another user's scan.
 */
package com.ixmerio.app.auth

import androidx.lifecycle.ViewModel
import com.ixmerio.app.wallet.canonicalSolanaPublicKey
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class PendingCommunityTokenScanViewModel : ViewModel() {
    private val nextId = AtomicLong()
    private val mutablePending = MutableStateFlow<PendingCommunityTokenScan?>(null)
    val pending: StateFlow<PendingCommunityTokenScan?> = mutablePending.asStateFlow()

    fun offer(ownerUserId: String, mintAddress: String): Boolean {
        // Rejects a blank owner and any mint not already in the form canonicalSolanaPublicKey
        // returns.
        if (ownerUserId.isNullOrBlank() || canonicalSolanaPublicKey(mintAddress) != mintAddress) {
            return false
        }
        // The fresh id keeps repeated offers of the same owner and mint unequal, so a stale
        // consume cannot clear a newer one.
        mutablePending.value = PendingCommunityTokenScan(
            id = nextId.incrementAndGet(),
            ownerUserId = ownerUserId,
            mintAddress = mintAddress,
        )
        return true
    }

    fun consume(scan: PendingCommunityTokenScan): Boolean =
        mutablePending.compareAndSet(scan, null)

    // Drops a pending scan that belongs to a different user.
    fun discardOtherOwner(userId: String) {
        val current = mutablePending.value ?: return
        if (current.ownerUserId != userId) {
            mutablePending.compareAndSet(current, null)
        }
    }
}
