package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight

import coil3.compose.AsyncImage

import com.ixmerio.app.data.MeteoraMarketToken
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

// Meteora market row helpers: the token artwork composable, which shows a token's
// symbol or its loaded image in a circle, and the formatting helpers for percentage
// text and change colour.

@Composable
fun MeteoraTokenArtwork(token: MeteoraMarketToken, size: Float) {
    // Keyed on the URL so a new token image starts again from the initials instead of keeping an
    // earlier success.
    var imageReady by remember(token.imageUrl) { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .size(rd(size))
            .clip(CircleShape)
            .background(WalletStyle.circle),
        contentAlignment = Alignment.Center
    ) {
        if (!imageReady) {
            // Symbol initials stand in until the image has loaded
            val fallback = token.symbol.trim().take(2).uppercase(Locale.US).ifBlank { "?" }
            RefText(fallback, if (size > 48f) 22f else 13f, WalletStyle.cream, FontWeight.SemiBold)
        }
        // Only https URLs are loaded; a null or other URL leaves the initials showing.
        token.imageUrl?.takeIf { it.startsWith("https://") }?.let { imageUrl ->
            AsyncImage(
                model = imageUrl,
                contentDescription = "${token.name} artwork",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                onSuccess = { imageReady = true },
                onError = { imageReady = false }
            )
        }
    }
}

private fun meteoraPercent(value: BigDecimal?): String {
    // A missing value shows a dash rather than a number.
    val n = value ?: return "—"
    val sign = if (n.signum() >= 0) "+" else "−"
    // The sign is taken before abs(), so zero reads "+0.00%"; HALF_UP turns -1.005 into "−1.01%".
    return "$sign${n.abs().setScale(2, RoundingMode.HALF_UP).toPlainString()}%"
}

private fun meteoraChangeColor(value: BigDecimal?): Color =
    when {
        value == null -> P.muted
        value.signum() < 0 -> P.pink
        // Zero is muted even though its text carries a "+".
        value.signum() == 0 -> P.muted
        else -> P.lime
    }
