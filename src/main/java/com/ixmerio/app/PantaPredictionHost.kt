/*
 * Renders PantaPredictionScreen as a composable function object. The prediction client, user id,
 * wallet address and USDC balance are captured at construction and passed through unchanged, null
 * wallet values included.
 */
package com.ixmerio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import com.ixmerio.app.data.PantaPredictionClient
import com.ixmerio.app.screens.PantaPredictionScreen
import java.math.BigDecimal

internal class PantaPredictionHost(
    private val model: ElevenViewModel,
    private val pantaPredictionApi: PantaPredictionClient,
    private val authenticatedUserId: String,
    private val mainSolanaAddress: String?,
    private val walletUsdc: BigDecimal?,
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        // Back selects the Markets tab; keying remember on model keeps one lambda per model across
        // recompositions.
        val onBack = remember(model) { { model.selectTab(RootTab.Markets) } }
        PantaPredictionScreen(
            onBack = onBack,
            api = pantaPredictionApi,
            userId = authenticatedUserId,
            walletAddress = mainSolanaAddress,
            walletUsdc = walletUsdc,
        )
    }
}
