/*
 * Renders a token's market overview as a lazy-list item: a bold heading above a two-by-two grid of
 * metrics. Three dollar figures from the token are formatted by meteoraUsdVolume, and the 24h
 * change by meteoraPercent, with a color from meteoraChangeColor. Each formatted value is passed
 * to MeteoraMetric.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.ixmerio.app.data.MeteoraMarketToken
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd

@Composable
fun LazyItemScope.MeteoraMarketOverviewItem(token: MeteoraMarketToken) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 18f.rd(), vertical = 25f.rd()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        RefText("Market overview", 20f, WalletStyle.white, FontWeight.Bold)
        Spacer(Modifier.height(16f.rd()))
        // Both cells get weight 1f, so each takes half the width left after the gap, and the
        // columns of the two rows line up.
        Row(horizontalArrangement = Arrangement.spacedBy(10f.rd()), verticalAlignment = Alignment.Top) {
            MeteoraMetric("24h volume", meteoraUsdVolume(token.volume24hUsd), Modifier.weight(1f))
            MeteoraMetric("Market cap", meteoraUsdVolume(token.marketCapUsd), Modifier.weight(1f))
        }
        Spacer(Modifier.height(10f.rd()))
        Row(horizontalArrangement = Arrangement.spacedBy(10f.rd()), verticalAlignment = Alignment.Top) {
            MeteoraMetric("Liquidity", meteoraUsdVolume(token.liquidityUsd), Modifier.weight(1f))
            // Only this cell passes a color, taken from the same value it shows; the other three
            // cells leave that argument out.
            MeteoraMetric("24h change", meteoraPercent(token.change24hPercent), Modifier.weight(1f), meteoraChangeColor(token.change24hPercent))
        }
    }
}
