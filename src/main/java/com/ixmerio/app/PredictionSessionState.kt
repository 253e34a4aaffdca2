/*
 * Keeps the prediction ledger for one owner and wallet in Compose state and writes changes through
 * PredictionLedgerStore. rememberPredictionSession loads the ledger again when owner or walletId
 * changes. If the load throws, the session starts from an empty ledger and is marked read-only, so
 * that empty ledger is never saved over the stored one.
 */
package com.ixmerio.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ixmerio.app.auth.UserWallet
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
     * Returns true only when the store accepts the ledger. The in-memory ledger changes only after
     * a successful save, and a failed save turns writable off for the rest of this session.
     */
    fun save(next: PredictionWalletLedger): Boolean {
        val activeOwner = owner ?: return false
        val activeWalletId = walletId ?: return false
        if (!writable) return false
        if (!store.save(activeOwner, activeWalletId, next)) {
            writable = false
            return false
        }
        ledger = next
        return true
    }
}

/**
 * Debug builds share one fixed practice wallet id. Release builds use the wallet id unless it is
 * blank, then fall back to the address, and return null when there is no wallet.
 */
internal fun predictionWalletId(wallet: UserWallet?) =
    if (BuildConfig.DEBUG) {
        "solana-usdc-btc-practice-v1"
    } else {
        wallet?.walletId?.takeIf { it.isNotBlank() } ?: wallet?.address
    }

@Composable
internal fun rememberPredictionSession(
    context: Context,
    owner: String?,
    walletId: String?,
): PredictionSessionState {
    val store = remember(context) { PredictionLedgerStore(context, BuildConfig.DEBUG) }
    return remember(owner, walletId) {
        val loaded = runCatching {
            if (owner == null || walletId == null) {
                PredictionWalletLedger.empty()
            } else {
                store.load(owner, walletId)
            }
        }
        PredictionSessionState(
            store = store,
            owner = owner,
            walletId = walletId,
            initialLedger = loaded.getOrElse { PredictionWalletLedger.empty() },
            initiallyWritable = loaded.isSuccess,
        )
    }
}
