package com.ixmerio.app.screens

import androidx.compose.foundation.Image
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
import androidx.compose.ui.res.painterResource
import com.ixmerio.app.R
import com.ixmerio.app.ui.SolanaLogo
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import java.math.BigDecimal

// The input pattern allows a trailing dot while typing; the valid pattern needs digits after it.
private val TOKEN_SELL_INPUT_PATTERN = Regex("""(?:0|[1-9]\d*)(?:\.\d{0,8})?""")
private val TOKEN_SELL_VALID_PATTERN = Regex("""(?:0|[1-9]\d*)(?:\.\d{1,8})?""")

@Composable
private fun CommunityPayIcon(asset: CommunityPayAsset, size: Float) {
    Box(
        modifier = Modifier.size(size.rd()).clip(CircleShape).background(WalletStyle.circle),
        contentAlignment = Alignment.Center,
    ) {
        when (asset) {
            CommunityPayAsset.SOL -> SolanaLogo(size = size)
            CommunityPayAsset.USDC -> Image(
                painter = painterResource(R.drawable.token_usdc_official),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Returns null for empty, malformed, over-18-character or non-positive input, such as "5." or
 * "0.00".
 */
fun parseCommunityTokenSellAmount(raw: String): BigDecimal? {
    // Only bounded, strictly formatted input is parsed to BigDecimal.
    if (raw.length > 18 || !TOKEN_SELL_VALID_PATTERN.matches(raw)) return null
    val parsed = raw.toBigDecimalOrNull() ?: return null
    return parsed.takeIf { it.signum() > 0 }
}

fun resolveCommunityTokenSellAmount(raw: String, heldTokens: BigDecimal): BigDecimal? =
    // Use the exact held amount when the field shows it; the parser caps input at 8 decimals.
    if (heldTokens.signum() > 0 && raw == tokenBuyNumber(heldTokens)) heldTokens
    else parseCommunityTokenSellAmount(raw)

fun appendCommunityTokenSellKey(current: String, key: String): String {
    val isDigit = key.length == 1 && key[0].isDigit()
    if (!isDigit && key != ".") return current
    // A second dot is ignored, so the existing one stays where it is.
    if (key == "." && current.contains('.')) return current
    val next = when {
        key == "." -> "$current."
        // Replaces a lone zero, so "0" then "7" gives "7", because "07" would fail the input
        // pattern.
        current == "0" -> key
        else -> current + key
    }
    // Each key is checked against the whole resulting text, so a ninth decimal, a 19th character
    // or a dot typed into an empty field leaves the text unchanged.
    return next.takeIf { it.length <= 18 && TOKEN_SELL_INPUT_PATTERN.matches(it) } ?: current
}
