/*
 * Renders a chat header as one row: a circular close button that calls onClose, token artwork
 * drawn by ChatTokenArtwork from the given name, URI and fallback flag, and a text column with the
 * title and a subtitle built from the symbol.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd

// Live chat header: close button, token artwork, title and subtitle.
@Composable
private fun CommunityChatHeader(
    tokenName: String,
    symbol: String,
    artworkUri: String,
    useChristmasArtworkFallback: Boolean,
    onClose: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(rd(80f))
            .padding(start = rd(20f), end = rd(22f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clipping to CircleShape before background and clickable keeps both the fill and the
        // press ripple inside the circle, and the semantics label names the button for screen
        // readers because its only visible content is a glyph.
        Box(
            modifier = Modifier
                .size(rd(44f))
                .clip(CircleShape)
                .background(WalletStyle.panel)
                .clickable(role = Role.Button, onClick = onClose)
                .semantics { contentDescription = "Close live chat" },
            contentAlignment = Alignment.Center,
        ) {
            RefText("\u00d7", 28f, WalletStyle.white)
        }
        Spacer(Modifier.width(rd(14f)))
        ChatTokenArtwork(tokenName, artworkUri, useChristmasArtworkFallback)
        Spacer(Modifier.width(rd(12f)))
        // weight(1f) gives this column the width left after the fixed button, spacers and artwork.
        Column(modifier = Modifier.weight(1f)) {
            // Blank or whitespace-only names fall back to a generic title, exposed to
            // accessibility as a heading.
            RefText(
                tokenName.ifBlank { "Creator token" },
                19f,
                WalletStyle.white,
                FontWeight.SemiBold,
                Modifier.semantics { heading() },
                1,
            )
            // Symbol without surrounding whitespace and a leading "$"; null when nothing is left.
            val cleanSymbol = symbol.trim().removePrefix("$").takeIf { it.isNotBlank() }
            // For symbol " $ABC " the subtitle reads "$ABC · Live chat"; for "$" or a blank symbol
            // it is just "Live chat".
            RefText(
                cleanSymbol?.let { "\$$it \u00b7 Live chat" } ?: "Live chat",
                13f,
                WalletStyle.muted,
                maxLines = 1,
            )
        }
    }
}
