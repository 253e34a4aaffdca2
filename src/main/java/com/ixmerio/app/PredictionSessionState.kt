package com.ixmerio.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixmerio.app.screens.PredictionBalanceTransferStatus
import com.ixmerio.app.screens.PredictionLedgerStore
import com.ixmerio.app.screens.PredictionWalletLedger

class PredictionSessionState(
    val store: PredictionLedgerStore,
    private val owner: String?,
    val walletId: String?,
    initialLedger: PredictionWalletLedger,
    initiallyWritable: Boolean
) {
    var ledger by mutableStateOf(initialLedger)
    var writable by mutableStateOf(initiallyWritable)
        private set
    var accountedTransfer by mutableStateOf<PredictionBalanceTransferStatus?>(null)

    /**
     * Returns false without saving when owner or walletId is null or writes are disabled. One
     * failed store save turns writing off for this session.
     */
    fun save(next: PredictionWalletLedger): Boolean {
        val activeOwner = owner ?: return false
        val activeWalletId = walletId ?: return false
        if (!writable) return false
        if (!store.save(activeOwner, activeWalletId, next)) {
            writable = false
            return false
        }
        // The ledger is replaced only after the store accepted next, so a rejected save leaves the
        // shown ledger unchanged.
        ledger = next
        return true
    }
}
