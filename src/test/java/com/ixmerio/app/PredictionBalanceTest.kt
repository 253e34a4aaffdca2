package com.ixmerio.app

import com.ixmerio.app.screens.PredictionBalanceTransferDirection.ADD
import com.ixmerio.app.screens.PredictionBalanceTransferDirection.WITHDRAW
import com.ixmerio.app.screens.PredictionBalanceTransferPhase
import com.ixmerio.app.screens.PredictionHistoryKind
import com.ixmerio.app.screens.PredictionLedgerStore
import com.ixmerio.app.screens.PredictionWalletLedger
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PredictionBalanceTest {
    @Test
    fun practiceUsdcFundsAndWithdrawsAndRefusesAnOverdraw() {
        val store = PredictionLedgerStore(RuntimeEnvironment.getApplication(), preview = true)
        val session = PredictionSessionState(store, "user-1", "wallet-1", PredictionWalletLedger.empty(), true)

        session.submitLocalUsdcTransfer(ADD, BigDecimal("100"), "r1", 1_000L)
        session.submitLocalUsdcTransfer(WITHDRAW, BigDecimal("30.25"), "r2", 2_000L)
        session.submitLocalUsdcTransfer(WITHDRAW, BigDecimal("70"), "r3", 3_000L)

        assertEquals(PredictionBalanceTransferPhase.FAILED, session.accountedTransfer?.phase)
        assertEquals(BigDecimal("69.750000"), session.ledger.availableQuoteUsd)
        assertEquals(
            listOf(PredictionHistoryKind.LOCAL_USDC_ADD, PredictionHistoryKind.LOCAL_USDC_WITHDRAW),
            session.ledger.history.map { it.kind },
        )
        // What was saved is what a new session loads.
        assertEquals(BigDecimal("69.750000"), store.load("user-1", "wallet-1").availableQuoteUsd)
        // Compose takes in the state written here on the main looper: a dispatch left pending
        // would keep Compose from drawing in the tests after this one.
        settle()
    }
}
