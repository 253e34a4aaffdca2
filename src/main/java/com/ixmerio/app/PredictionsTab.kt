/*
 * Lays out the Predictions tab as a row of three choices above a screen area. The saved choice
 * picks either the game screen or the Panta markets. The game screen reads the session's ledger,
 * and each change it reports is written back through predictionSession.save. Its balance action
 * only flips the shared visibility flag. The Panta branch builds a PantaPredictionHost per set of
 * inputs and invokes it as a composable, and falls back to PantaPredictionScreen when the client
 * or the user id is null. Back from any branch selects the Markets tab.
 */
package com.ixmerio.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.data.PantaPredictionClient
import com.ixmerio.app.screens.PantaPredictionScreen
import com.ixmerio.app.screens.PredictionMarketScreen
import com.ixmerio.app.screens.PredictionPalette
import com.ixmerio.app.screens.predictionGlass
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd
import java.math.BigDecimal

/**
 * The Predictions tab: the 90-second ETH and BTC games, played with the practice USDC of the
 * prediction ledger, and the Panta markets, one at a time as picked in the row above them. Each
 * one's back returns to the Stocks tab; the game's balance opens the prediction balance.
 */
@Composable
internal fun PredictionsTabContent(
    model: ElevenViewModel,
    predictionSession: PredictionSessionState,
    predictionBalanceVisible: androidx.compose.runtime.MutableState<Boolean>,
    pantaPredictionApi: PantaPredictionClient?,
    authenticatedUserId: String?,
    mainSolanaAddress: String?,
    walletUsdc: BigDecimal?,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the choice across configuration changes and recreation, starting on
    // ETH.
    var market by rememberSaveable { mutableStateOf("ETH") }
    // One lambda per model, shared by every branch below.
    val onBack = remember(model) { { model.selectTab(RootTab.Markets) } }
    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = rd(16f), vertical = rd(6f)), horizontalArrangement = Arrangement.spacedBy(rd(8f))) {
            // The labels are also the state values, so the checks for BTC and Panta below compare
            // against these same strings.
            listOf("ETH", "BTC", "Panta").forEach { choice ->
                val chosen = choice == market
                // Each choice is a Role.Tab target that reports selected to accessibility; the
                // chosen one is drawn in lime, the rest in white.
                Box(
                    Modifier.height(rd(34f)).predictionGlass()
                        .clickable(role = Role.Tab) { market = choice }
                        .semantics { selected = chosen }
                        .padding(horizontal = rd(14f)),
                    contentAlignment = Alignment.Center,
                ) { RefText(choice, 13f, if (chosen) PredictionPalette.lime else PredictionPalette.white, FontWeight.Medium) }
            }
        }
        // weight(1f) gives the screen whatever height the choice row leaves.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // The ledger is read once for the game's arguments; poolProfitLoss passes realized
            // pool PnL as a Double, and onLedgerChange ignores its first argument and saves the
            // second.
            val ledger = predictionSession.ledger
            when {
                // ETH and BTC both land here, and btcMarket tells the screen which of the two it
                // is.
                market != "Panta" -> PredictionMarketScreen(
                    onBack = onBack,
                    onBalance = { predictionBalanceVisible.value = true },
                    poolProfitLoss = ledger.realizedPoolPnlUsd.toDouble(),
                    ledger = ledger,
                    onLedgerChange = { _, next -> predictionSession.save(next) },
                    usdcCollateral = true,
                    btcMarket = market == "BTC",
                )
                // Panta markets need the signed-in user; without one the screen says they are
                // unavailable.
                pantaPredictionApi != null && authenticatedUserId != null ->
                    remember(model, pantaPredictionApi, authenticatedUserId, mainSolanaAddress, walletUsdc) {
                        // A host is built only when one of the five keys changes, and the
                        // remembered host is then invoked with the current composer.
                        PantaPredictionHost(model, pantaPredictionApi, authenticatedUserId, mainSolanaAddress, walletUsdc)
                    }.invoke(currentComposer, 0)
                else -> PantaPredictionScreen(onBack, pantaPredictionApi, authenticatedUserId, mainSolanaAddress, walletUsdc)
            }
        }
    }
}
