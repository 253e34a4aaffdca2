/*
 * Handles keypad entry, validation and display formatting for a token buy amount, and draws a
 * round artwork badge for the token. Each key press goes through appendCommunityTokenBuyKey, which
 * keeps a partial amount that may still end in a dot. parseCommunityTokenBuyAmount then accepts
 * only complete, positive amounts of at most 14 characters with up to four decimals.
 * tokenBuyNumber and tokenBuyMoney turn BigDecimal values into plain strings for display.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import coil3.compose.AsyncImage
import com.ixmerio.app.tokenlaunch.TokenLaunchArtworkStore
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import java.math.BigDecimal
import java.math.RoundingMode

// Accepts a trailing dot while the user is still typing; the valid pattern requires a digit after it.
private val tokenBuyInputPattern = Regex("(?:0|[1-9][0-9]*)(?:\\.[0-9]{0,4})?")
private val tokenBuyValidPattern = Regex("(?:0|[1-9][0-9]*)(?:\\.[0-9]{1,4})?")

/**
 * Returns null for input that is too long, ends in a dot or is zero, such as "0.00"; "12.5" yields
 * 12.5.
 */
private fun parseCommunityTokenBuyAmount(raw: String): BigDecimal? =
    raw
        .takeIf { it.length <= 14 && tokenBuyValidPattern.matches(it) }
        ?.toBigDecimalOrNull()
        ?.takeIf { it.signum() > 0 }

private fun appendCommunityTokenBuyKey(
    current: String,
    key: String,
): String {
    // Any key other than a single digit or a dot leaves the text unchanged.
    if (key != "." && (key.length != 1 || !key[0].isDigit())) return current
    if (key == "." && '.' in current) return current

    val next =
        when {
            key == "." -> "$current."
            // Replaces a lone zero, so "0" then "7" gives "7" rather than "07".
            current == "0" -> key
            else -> "$current$key"
        }
    // Keeps the old text if the new one breaks the limits: "1.2345" plus "6" stays "1.2345", and
    // "" plus "." stays "" because a leading digit is required.
    return next.takeIf { it.length <= 14 && tokenBuyInputPattern.matches(it) } ?: current
}

private fun tokenBuyNumber(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()

private fun tokenBuyMoney(value: BigDecimal): String {
    val digits =
        when {
            // Picks the scale from the magnitude: 0.5 becomes "0.50", 0.05 becomes "0.05", and
            // 0.001234567 becomes "0.00123457"; only the two-place case keeps trailing zeros.
            value.abs() >= BigDecimal("0.1") -> 2
            value.abs() >= BigDecimal("0.01") -> 4
            else -> 8
        }
    val rounded = value.setScale(digits, RoundingMode.HALF_UP)
    return if (digits == 2) rounded.toPlainString() else rounded.stripTrailingZeros().toPlainString()
}

@Composable
private fun TokenBuyArtwork(
    tokenName: String,
    symbol: String,
    artworkUri: String?,
    size: Float = 46f,
) {
    val context = LocalContext.current
    // Prefer a locally stored copy of the artwork, falling back to the original URI.
    val imageModel =
        artworkUri
            ?.takeIf { it.isNotBlank() }
            ?.let { uri -> TokenLaunchArtworkStore.localArtworkFile(context, uri) ?: uri }
    Box(
        modifier =
            Modifier
                .size(size.rd())
                .clip(CircleShape)
                .background(WalletStyle.circle),
        contentAlignment = Alignment.Center,
    ) {
        // The CHTMS symbol, in any letter case, uses SpxtrArtwork even when an artwork URI is
        // present.
        if (symbol.equals("CHTMS", ignoreCase = true)) {
            SpxtrArtwork(modifier = Modifier.fillMaxSize())
        } else if (imageModel != null) {
            AsyncImage(
                model = imageModel,
                contentDescription = "$tokenName artwork",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // With no usable image, the uppercased first character of the symbol is shown; an
            // empty symbol gives empty text.
            RefText(symbol.take(1).uppercase(), 20f, WalletStyle.white, FontWeight.Bold)
        }
    }
}
