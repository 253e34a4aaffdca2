/*
 * Draws a dark rounded card that shows a token amount, with a tappable asset label, an optional
 * balance and MAX button, and an optional footer, all from strings and callbacks the caller passes
 * in. The card's icon is a composable slot, so any icon can go there. The icon composables here
 * show a loaded bitmap looked up by the currency's asset file, or a drawn fallback when there is
 * none, followed by a network dot. Nothing is stored between calls: every choice comes from the
 * arguments on each recomposition.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd

/**
 * Background color used only by TokenBuyAmountCard.
 */
private val tokenBuyCard = Color(0xFF1E1E1E)

/**
 * When topCorners is true the top corners get the large radius and the bottom corners the small
 * one; when false it is the other way round. Each nullable callback controls whether its control
 * appears at all.
 */
@Composable
private fun TokenBuyAmountCard(
    title: String,
    amount: String,
    ticker: String,
    icon: @Composable () -> Unit,
    balance: String?,
    topCorners: Boolean,
    onAssetClick: (() -> Unit)? = null,
    onMaxClick: (() -> Unit)? = null,
    footer: String? = null,
) {
    val shape = if (topCorners) {
        RoundedCornerShape(topStart = rd(26f), topEnd = rd(26f), bottomStart = rd(6f), bottomEnd = rd(6f))
    } else {
        RoundedCornerShape(topStart = rd(6f), topEnd = rd(6f), bottomStart = rd(26f), bottomEnd = rd(26f))
    }
    // The whole card is read out as one description, for example title "Pay", amount "12.5" and
    // ticker "TKN" give "Pay, 12.5 TKN".
    Box(
        Modifier
            .fillMaxWidth()
            .height(rd(158f))
            .clip(shape)
            .background(tokenBuyCard)
            .semantics { contentDescription = "$title, $amount $ticker" },
    ) {
        Row(
            Modifier
                .align(Alignment.TopStart)
                .padding(start = rd(17f), top = rd(17f))
                .then(if (onAssetClick != null) {
                    Modifier
                        .clip(CircleShape)
                        .clickable(role = Role.Button, onClick = onAssetClick)
                        .semantics { contentDescription = "Change payment asset" }
                        .padding(end = rd(8f), bottom = rd(5f))
                } else Modifier),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon()
            Spacer(Modifier.width(rd(8f)))
            RefText("$title · $ticker", size = 14f, color = WalletStyle.white, weight = FontWeight.Medium)
            // The chevron shows only when the label can be tapped, matching the clickable modifier
            // above.
            if (onAssetClick != null) {
                Spacer(Modifier.width(rd(5f)))
                RefIcon("chevronDown", 14f, WalletStyle.muted)
            }
        }
        // The right-hand row is left out completely when there is neither a balance nor a MAX
        // handler.
        if (balance != null || onMaxClick != null) {
            Row(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(end = rd(16f), top = rd(14f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (balance != null) RefText(balance, size = 11f, color = P.muted, maxLines = 1)
                if (onMaxClick != null) {
                    // This spacer belongs to the MAX button, so there is no trailing gap when MAX
                    // is absent, even when the balance shows.
                    Spacer(Modifier.width(rd(7f)))
                    Box(
                        Modifier
                            .width(rd(45f))
                            .height(rd(29f))
                            .clip(CircleShape)
                            .background(WalletStyle.circle)
                            .clickable(role = Role.Button, onClick = onMaxClick)
                            .semantics { contentDescription = "Sell max" },
                        contentAlignment = Alignment.Center,
                    ) {
                        RefText("MAX", size = 11f, color = P.lime, weight = FontWeight.Bold)
                    }
                }
            }
        }
        RefText(
            amount,
            size = if (amount.length > 18) 20f else if (amount.length > 10) 28f else 38f,
            color = WalletStyle.white,
            weight = FontWeight.Normal,
            maxLines = 1,
            modifier = Modifier.align(Alignment.Center),
        )
        // The footer is hidden when the amount is exactly the dash string, even if a footer was
        // given.
        if (footer != null && amount != "—") {
            RefText(
                footer,
                size = 11f,
                color = P.muted,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = rd(13f)),
            )
        }
    }
}

/** Round asset icon: token art, or a fallback when none loads, with a network dot overlapping it. */
@Composable
private fun TokenBuyWithCurrencyIcon(
    currency: TopUpCurrency,
    sizeDp: Float = 26f,
) {
    // The key is "asset_" followed by assetFile. A null result picks the fallback branch below.
    val bmp = rememberClearBitmap("asset_${currency.assetFile}")
    Row(verticalAlignment = Alignment.CenterVertically) {
        // This box reserves the full icon size, so the smaller fallback (9 or 14 units) sits in
        // its top-start corner without shrinking the row.
        Box(Modifier.size(rd(sizeDp))) {
            if (bmp != null) {
                Image(
                    bitmap = bmp,
                    contentDescription = currency.symbol,
                    modifier = Modifier
                        .size(rd(sizeDp))
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            } else {
                FallbackCurrencyFallbackIcon(currency)
            }
        }
        // The same sizeDp is passed on, with a fixed overlap of 9.
        AssetWithNetworkDotOverlap(
            currency = currency,
            sizeDp = sizeDp,
            overlapDp = 9f,
        )
    }
}

@Composable
private fun FallbackCurrencyFallbackIcon(currency: TopUpCurrency) {
    // The dark currency gets an outlined glyph; every other one a dot in its own color.
    if (currency.color == "#07080A") {
        val s = rd(14f)
        // All coordinates are fractions of the canvas size, so the glyph scales with s. It is two
        // closed four-point outlines, an upper one and a lower one, that share x positions of
        // 0.222, 0.5 and 0.778. The stroke width of 1.8 is in pixels, not scaled units.
        Canvas(Modifier.size(s)) {
            val w = size.width
            val h = size.height
            val path = Path().apply {
                moveTo(w * 0.5f, h * 0.112f)
                lineTo(w * 0.778f, h * 0.62f)
                lineTo(w * 0.5f, h * 0.762f)
                lineTo(w * 0.222f, h * 0.62f)
                close()
                moveTo(w * 0.5f, h * 0.888f)
                lineTo(w * 0.778f, h * 0.631f)
                lineTo(w * 0.5f, h * 0.837f)
                lineTo(w * 0.222f, h * 0.631f)
                close()
            }
            drawPath(path, color = Color.White, style = Stroke(1.8f))
        }
    } else {
        // Any other color string goes through parseCurrencyHex and is drawn as a 9-unit filled
        // circle.
        Box(
            Modifier
                .size(rd(9f))
                .clip(CircleShape)
                .background(Color(parseCurrencyHex(currency.color))),
        )
    }
}
