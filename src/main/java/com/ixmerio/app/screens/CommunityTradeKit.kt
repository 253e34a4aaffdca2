package com.ixmerio.app.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.R
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd

// Pieces of the community token screens: the seeded avatar gradient, the buy notice, and the
// local $SPXTR page's parts. The BTCPay merchant flow is not part of this build: its launcher is a
// plain stand-in that submits the merchant's payment at once and hands the merchant back.

/** The community token's ticker as its pages show it. */
internal const val SPXTR = "\$SPXTR"

/** The colours (ARGB) and direction of a token's placeholder avatar. */
internal data class CommunityAvatarGradient(val colors: List<Long>, val start: Offset, val end: Offset)

private val communityAvatarPalette = listOf(
    0xFFB7F36BL to 0xFF2F7D5BL,
    0xFFF2A65AL to 0xFFB5338AL,
    0xFF7AD3F0L to 0xFF3A4FD8L,
    0xFFF5E17AL to 0xFFE0603CL,
    0xFFC59BF5L to 0xFF4B2C91L,
)

/** The same seed always gives the same gradient. */
internal fun communityAvatarGradient(seed: String): CommunityAvatarGradient {
    val hash = seed.trim().lowercase().hashCode()
    val (from, to) = communityAvatarPalette[Math.floorMod(hash, communityAvatarPalette.size)]
    val diagonal = (hash ushr 8) and 1 == 0
    return CommunityAvatarGradient(
        colors = listOf(from, to),
        start = Offset.Zero,
        end = if (diagonal) Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY) else Offset(0f, Float.POSITIVE_INFINITY),
    )
}

/** The notice at the top after a community token buy. */
@Composable
internal fun CommunityBuySuccessNotice(launchLabel: String, modifier: Modifier = Modifier) {
    Row(
        modifier
            .padding(horizontal = rd(22f))
            .fillMaxWidth()
            .clip(RoundedCornerShape(rd(22f)))
            .background(WalletStyle.panel)
            .semantics(mergeDescendants = true) { contentDescription = "$launchLabel purchase complete" }
            .padding(horizontal = rd(18f), vertical = rd(14f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RefText("✓", 18f, P.lime, FontWeight.SemiBold)
        Spacer(Modifier.width(rd(12f)))
        Column {
            RefText("Purchase complete", 15f, WalletStyle.white, FontWeight.SemiBold)
            RefText("Your $launchLabel tokens are in your wallet.", 12f, WalletStyle.muted, maxLines = 2)
        }
    }
}

/** A merchant that $SPXTR Pay settles with. */
internal data class BTCPayMerchant(val id: String, val name: String)

/** Opens a merchant's payment; [onSubmitted] hears of each payment submitted. */
@Composable
internal fun rememberBTCPayMerchantLauncher(onSubmitted: (BTCPayMerchant) -> Unit): (BTCPayMerchant) -> Unit {
    val callback by rememberUpdatedState(onSubmitted)
    return remember { { merchant -> callback(merchant) } }
}

/** A panel, titled when [title] is not blank. */
@Composable
internal fun Card(title: String, roundedCorners: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(rd(if (roundedCorners) 10f else 0f)))
            .background(WalletStyle.panel)
            .padding(rd(15f)),
        verticalArrangement = Arrangement.spacedBy(rd(10f)),
    ) {
        if (title.isNotBlank()) RefText(title, 15.5f, WalletStyle.white, FontWeight.SemiBold)
        content()
    }
}

/** Bold text in the colour of what holds it (e.g. a button's). */
@Composable
internal fun BoldText(text: String, size: Float) {
    RefText(text, size, LocalContentColor.current, FontWeight.Bold)
}

@Composable
internal fun CommunityLocalTopBar(back: () -> Unit) {
    Row(Modifier.fillMaxWidth().height(rd(54f)), verticalAlignment = Alignment.CenterVertically) {
        BackReferenceButton(rd(46f), "Close $SPXTR", back)
        Spacer(Modifier.width(rd(16f)))
        RefText("Community", 20f, WalletStyle.white, FontWeight.SemiBold, Modifier.semantics { heading() })
    }
}

@Composable
internal fun CommunityLocalTokenHeader() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(
            painterResource(R.drawable.token_spxtr_christmas),
            contentDescription = null,
            modifier = Modifier.size(rd(64f)).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(rd(16f)))
        Column {
            RefText(SPXTR, 31f, WalletStyle.white, FontWeight.Bold)
            RefText(TOKEN_LAUNCH_UI_PREVIEW_NAME, 16f, WalletStyle.muted, FontWeight.Medium)
        }
    }
}

/** The token's opening figures in one row. */
@Composable
internal fun CommunityLocalStrip() {
    val overview = remember { spxtrOpeningOverview(null) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        listOf("Price" to overview.priceUsd, "24h" to overview.change24h, "Supply" to overview.totalSupply).forEach { (label, value) ->
            Column {
                RefText(label, 12.8f, WalletStyle.secondaryText)
                RefText(value, 15.5f, WalletStyle.white, FontWeight.SemiBold)
            }
        }
    }
}
