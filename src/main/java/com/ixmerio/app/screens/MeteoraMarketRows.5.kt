package com.ixmerio.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

import com.ixmerio.app.data.MeteoraMarketToken
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd

// Lays out one market token as a row, tappable when onToken is given: artwork, symbol and name,
// then the 24-hour volume coloured by the 24-hour change.
@Composable fun MeteoraMarketTokenRow(token: MeteoraMarketToken, onToken: ((MeteoraMarketToken) -> Unit)?) {
    val volume = meteoraUsdVolume(token.volume24hUsd)
    // A null change reaches the else branch, so the spoken text still says something for missing
    // data.
    val movement = when (token.change24hPercent?.signum()) {
        1 -> "up"
        -1 -> "down"
        0 -> "unchanged"
        else -> "change unavailable"
    }
    Row(
        Modifier
            .fillMaxWidth()
            .height(rd(70f))
            .then(
                if (onToken == null) {
                    // With no callback the row gets no click handler and no label, so it is not
                    // offered as a button.
                    Modifier
                } else {
                    Modifier
                        .clickable(role = Role.Button) { onToken(token) }
                        .semantics {
                            // The row's colour shows direction only visually, so the spoken label
                            // states the volume and the direction in words.
                            contentDescription =
                                "Open ${token.name} token details. " +
                                    "24-hour volume $volume, $movement"
                        }
                },
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MeteoraTokenArtwork(token, 44f)
        Spacer(Modifier.width(rd(12f)))
        // The weighted column takes what is left after the artwork and the fixed 186 volume box,
        // so long names are cut to one line rather than pushing the volume off the row.
        Column(Modifier.weight(1f)) {
            RefText(token.symbol, 18f, WalletStyle.white, FontWeight.SemiBold, maxLines = 1)
            RefText(token.name, 15f, P.muted, maxLines = 1)
        }
        Box(Modifier.width(rd(186f)), contentAlignment = Alignment.CenterEnd) {
            RefText(
                volume,
                18f,
                meteoraChangeColor(token.change24hPercent),
                maxLines = 1,
            )
        }
    }
}
