package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.data.MeteoraMarketToken
import com.ixmerio.app.data.MeteoraTokenChart
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import com.ixmerio.core.stock.ChartRange

// Token detail screen: a header row with the back control, the token artwork and the name block,
// followed by a lazy list of the token's sections.
@Composable
fun MeteoraTokenDetailScreen(
    token: MeteoraMarketToken,
    chart: MeteoraTokenChart?,
    chartLoading: Boolean,
    chartError: String?,
    selectedRange: ChartRange,
    onRangeSelected: (ChartRange) -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    description: String? = null,
    descriptionLoading: Boolean = false,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(rd(66f))
                .padding(start = rd(17f), end = rd(22f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The ripple is clipped to a circle because clip comes before clickable, and the 39
            // size sets the touch target.
            Box(
                modifier = Modifier
                    .size(rd(39f))
                    .clip(CircleShape)
                    .clickable(role = Role.Button, onClick = onBack)
                    .semantics { contentDescription = "Back to Markets" },
                contentAlignment = Alignment.Center,
            ) {
                RefIcon("back", size = 27f)
            }
            Spacer(Modifier.width(rd(13f)))
            MeteoraTokenArtwork(token, 52f)
            Spacer(Modifier.width(rd(12f)))
            // Weight gives the name block whatever width is left after the fixed-size back
            // control, artwork and spacers.
            Column(Modifier.weight(1f)) {
                RefText(token.symbol, 20f, WalletStyle.white, FontWeight.Bold)
                Spacer(Modifier.height(rd(4f)))
                RefText(token.name, 14f, P.muted)
            }
        }

        // The header is measured first, so fillMaxSize here gets only the height left below it.
        // Moving this list above the header would leave the header no room.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Keys must stay distinct, because LazyColumn rejects duplicate keys. Fixed keys also
            // keep each section's state tied to that section.
            item(key = "token-volume") { meteoraTokenVolumeItem(token) }
            item(key = "token-chart") {
                meteoraTokenChartItem(
                    selectedRange = selectedRange,
                    onRangeSelected = onRangeSelected,
                    chart = chart,
                    loading = chartLoading,
                    error = chartError,
                    onRetry = onRetry,
                )
            }
            item(key = "token-stats") { meteoraTokenStatsItem(token) }
            item(key = "token-about") {
                meteoraTokenAboutItem(token, descriptionLoading, description)
            }
        }
    }
}
