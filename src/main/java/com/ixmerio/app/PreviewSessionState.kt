/*
 * Holds the preview wallet, the SPCXX position and the purchase flow state, and resets all of it
 * together with the prediction ledger. clear drops pending UI state, runs resetPreviewRehearsal,
 * then rereads every store so the in-memory values match what is stored after the reset.
 */
package com.ixmerio.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixmerio.app.screens.PredictionWalletLedger
import com.ixmerio.app.screens.PreviewSpcxxHoldingStore
import com.ixmerio.app.screens.PreviewSpcxxPosition
import com.ixmerio.app.screens.PreviewStockPurchase
import com.ixmerio.app.screens.PreviewWalletState
import com.ixmerio.app.screens.PreviewWalletStore
import com.ixmerio.app.screens.resetPreviewRehearsal
import com.ixmerio.core.stock.Stock

class PreviewSessionState(
    initialWallet: PreviewWalletState,
    initialSpcxxPosition: PreviewSpcxxPosition?
) {
    var wallet by mutableStateOf(initialWallet)
    var spcxxPosition by mutableStateOf(initialSpcxxPosition)
    var processingStockId by mutableStateOf<String?>(null)
    var pendingPurchase by mutableStateOf<PreviewStockPurchase?>(null)
    var buyNotice by mutableStateOf<Stock?>(null)

    fun clear(
        context: Context,
        userId: String?,
        prediction: PredictionSessionState
    ): Boolean {
        // With no user or wallet id, nothing is reset or cleared and clear returns false.
        val safeUserId = userId ?: return false
        val walletId = prediction.walletId ?: return false
        processingStockId = null
        pendingPurchase = null
        buyNotice = null
        val result = resetPreviewRehearsal(
            context = context,
            userId = safeUserId,
            walletId = walletId,
            predictionStore = prediction.store,
            currentPredictionLedger = prediction.ledger
        )
        wallet = PreviewWalletStore.read(context, safeUserId)
        spcxxPosition = PreviewSpcxxHoldingStore.read(context, safeUserId)
        // If the reload throws, the ledger becomes empty instead of keeping the ledger from before
        // the reset.
        prediction.ledger = runCatching {
            prediction.store.load(safeUserId, walletId)
        }.getOrDefault(PredictionWalletLedger.empty())
        prediction.accountedTransfer = null
        // Returns true when resetPreviewRehearsal returned a non-null result; the state is
        // reloaded from the stores in both cases.
        return result != null
    }
}
