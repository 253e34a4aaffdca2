/*
 * Renders a full-screen detail page for one community token. It has a fixed header with a back
 * button, a scrolling body and an optional Buy/Sell bar pinned over the bottom. The scrolling body
 * holds the artwork, name and symbol, status and error text, an optional market or trend block, a
 * description, the market overview, launch details and a chat row. CommunityTokenDetailScreen
 * works out from its flags which sections appear and passes values down to private helpers. Every
 * user action leaves through a callback, so the parent owns all trade and navigation state. The
 * scroll column's bottom padding and the trade bar rest on the same condition and must change
 * together.
 */
package com.ixmerio.app.screens

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.data.MeteoraMarketToken
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd

/**
 * Pure view of caller-supplied state. The only remembered values are the scroll position and the
 * chat description. onClose is reached both by the header button and by the system back gesture.
 */
@Composable
internal fun CommunityTokenDetailScreen(
    tokenName: String,
    symbol: String,
    artworkUri: String?,
    owned: Boolean,
    canPost: Boolean,
    chatIsLive: Boolean,
    onClose: () -> Unit,
    onOpenChat: () -> Unit,
    onBuy: () -> Unit,
    onSell: () -> Unit = {},
    showBuy: Boolean = true,
    showSell: Boolean = false,
    allowRepeatBuy: Boolean = false,
    buyInProgress: Boolean = false,
    sellInProgress: Boolean = false,
    actionError: String? = null,
    statusMessage: String? = null,
    description: String? = null,
    launchDraft: LaunchTokenDraft? = null,
    marketToken: MeteoraMarketToken? = null,
    localPurchase: CommunityScannedTokenPurchase? = null,
    modifier: Modifier = Modifier,
    marketContent: (@Composable () -> Unit)? = null,
    showLocalTrend: Boolean = false,
    avatarVariant: Int = 0,
) {
    // With showLocalTrend set, fixed literals replace the passed name and symbol. That change
    // reaches the artwork, the title, the symbol line and the chat accessibility label alike.
    val displayName = if (showLocalTrend) "Christmas" else tokenName
    val displaySymbol = if (showLocalTrend) "CHTMS" else symbol
    // Buy is offered only when the caller allows it and the token is not already owned, unless
    // repeat buys are allowed. For example, showBuy=true, owned=true and allowRepeatBuy=false
    // hides Buy.
    val showPurchase = showBuy && (!owned || allowRepeatBuy)
    // Sends the system back action to the same callback as the header close button, so both exits
    // behave the same.
    BackHandler(onBack = onClose)
    // A Box rather than a Column, so the trade bar can be aligned to the bottom and drawn over the
    // scrolling content.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(WalletStyle.background),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(rd(74f))
                    .padding(horizontal = rd(22f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Circular 46-unit tap target carrying the Button role and an explicit
                // description, since the icon alone gives no text to accessibility services.
                Box(
                    modifier = Modifier
                        .size(rd(46f))
                        .clip(CircleShape)
                        .background(WalletStyle.panel)
                        .clickable(role = Role.Button, onClick = onClose)
                        .semantics { contentDescription = "Close token details" },
                    contentAlignment = Alignment.Center,
                ) {
                    RefIcon(
                        name = "back",
                        size = 22f,
                        color = WalletStyle.white,
                    )
                }
                Spacer(Modifier.width(rd(16f)))
                RefText(
                    text = "Creator token",
                    size = 20f,
                    color = WalletStyle.white,
                    weight = FontWeight.SemiBold,
                    modifier = Modifier.semantics {
                        heading()
                    },
                )
            }

            // The bottom padding is 116 when the trade bar shows and 30 otherwise. The extra space
            // lets the last row and divider scroll clear of the overlaid bar instead of sitting
            // under it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(
                        start = rd(22f),
                        end = rd(22f),
                        bottom = rd(if (showPurchase || showSell) 116f else 30f),
                    ),
            ) {
                Spacer(Modifier.height(rd(28f)))
                CommunityDetailArtwork(
                    tokenName = displayName,
                    artworkUri = artworkUri,
                    isSpxtr = showLocalTrend,
                )
                Spacer(Modifier.height(rd(22f)))
                // A blank name falls back to a generic title so the heading is never empty.
                RefText(
                    text = displayName.ifBlank { "Creator token" },
                    size = 31f,
                    color = WalletStyle.white,
                    weight = FontWeight.Bold,
                    maxLines = 2,
                )
                Spacer(Modifier.height(rd(4f)))
                // Trims the symbol, drops one leading "$" and turns a blank result into null. For
                // example, "  $ABC " becomes "ABC" and is shown as "$ABC". A lone "$" becomes
                // null, which shows "Solana token". "$$X" loses only one sign and shows as "$$X".
                val normalizedSymbol = displaySymbol.trim().removePrefix("$").ifBlank { null }
                RefText(
                    text = normalizedSymbol?.let { "$$it" } ?: "Solana token",
                    size = 16f,
                    color = WalletStyle.muted,
                    weight = FontWeight.Medium,
                )
                // Status text appears only when non-blank and is capped at three lines.
                if (!statusMessage.isNullOrBlank()) {
                    Spacer(Modifier.height(rd(14f)))
                    RefText(
                        text = statusMessage,
                        size = 14f,
                        color = WalletStyle.muted,
                        maxLines = 3,
                    )
                }
                // Caller-supplied market content wins over the local trend block. When neither
                // applies, no spacer or block is added.
                if (marketContent != null) {
                    Spacer(Modifier.height(rd(28f)))
                    marketContent()
                } else if (showLocalTrend) {
                    Spacer(Modifier.height(rd(28f)))
                    CommunityLocalTrend()
                }
                // The action error shows only while a trade button is visible, because it is tied
                // to those actions.
                if (showPurchase || showSell) {
                    if (!actionError.isNullOrBlank()) {
                        Spacer(Modifier.height(rd(28f)))
                        RefText(
                            text = actionError,
                            size = 13f,
                            color = WalletStyle.muted,
                            modifier = Modifier.fillMaxWidth(),
                            maxLines = 3,
                        )
                    }
                }
                // The About section is skipped for a null or blank description. When shown, the
                // text is trimmed and not limited in lines.
                if (!description.isNullOrBlank()) {
                    Spacer(Modifier.height(rd(26f)))
                    RefText(
                        text = "About",
                        size = 20f,
                        color = WalletStyle.white,
                        weight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(rd(10f)))
                    RefText(
                        text = description.trim(),
                        size = 15f,
                        color = WalletStyle.muted,
                        maxLines = Int.MAX_VALUE,
                    )
                }
                Spacer(Modifier.height(rd(28f)))
                // Always rendered, whatever is null. Opening metrics follow the same flag that
                // swaps in the fixed name and symbol.
                CommunityTokenMarketOverview(
                    marketToken = marketToken,
                    launchDraft = launchDraft,
                    purchase = localPurchase,
                    showOpeningMetrics = showLocalTrend,
                    avatarVariant = avatarVariant,
                )
                if (launchDraft != null) {
                    Spacer(Modifier.height(rd(28f)))
                    CommunityLaunchDetails(draft = launchDraft)
                }
                Spacer(Modifier.height(rd(31f)))
                // Keyed on displayName, so the label is rebuilt only when the shown name changes.
                // A blank name reads as "this token".
                val openChatDescription = remember(displayName) {
                    "Open chat for ${displayName.ifBlank { "this token" } }"
                }
                // The whole row is clickable even when chat is not live, so onOpenChat still fires
                // on a "Coming soon" row. The caller decides what that means.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button, onClick = onOpenChat)
                        .semantics { contentDescription = openChatDescription }
                        .padding(vertical = rd(17f)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(rd(3f)),
                    ) {
                        RefText(
                            text = if (chatIsLive) "Live Chat" else "Chat",
                            size = 20f,
                            color = WalletStyle.white,
                            weight = FontWeight.SemiBold,
                        )
                        // Order matters: a chat that is not live reads "Coming soon" whatever
                        // canPost says. Only live chats split into join and read wording by
                        // canPost.
                        RefText(
                            text = when {
                                !chatIsLive -> "Coming soon"
                                canPost -> "Join the conversation"
                                else -> "Read the conversation"
                            },
                            size = 13f,
                            color = WalletStyle.muted,
                            maxLines = 2,
                        )
                    }
                    Spacer(Modifier.width(rd(8f)))
                    RefIcon(
                        name = "chevronRight",
                        size = 20f,
                        color = WalletStyle.white,
                    )
                }
                // One-unit divider closing the chat row.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(rd(1f))
                        .background(WalletStyle.panel),
                )
            }
        }
        // The condition matches the one behind the scroll padding above. The bar is drawn after
        // the column, so it sits on top, aligned to the bottom centre of the outer Box.
        if (showPurchase || showSell) {
            // Buy visibility is the derived showPurchase, not the raw showBuy, so the ownership
            // rule holds here too.
            CommunityDetailTradeActions(
                showBuy = showPurchase,
                showSell = showSell,
                buyInProgress = buyInProgress,
                sellInProgress = sellInProgress,
                onBuy = onBuy,
                onSell = onSell,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/**
 * Static block with a chart icon and a fixed "Trending now" label. It takes no parameters.
 */
@Composable
private fun CommunityLocalTrend() {
    Column(modifier = Modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .size(rd(60f))
                .clip(RoundedCornerShape(rd(24f)))
                .background(WalletStyle.panel),
            contentAlignment = Alignment.Center,
        ) {
            RefIcon(
                name = "chart",
                size = 27f,
                color = WalletStyle.white,
            )
        }
        Spacer(Modifier.height(rd(18f)))
        RefText(
            text = "Trending now",
            size = 18f,
            color = WalletStyle.white,
            weight = FontWeight.SemiBold,
        )
    }
}

/**
 * Shows a "Details" heading followed by fixed "Coming soon" text.
 */
@Composable
private fun CommunityLaunchDetails(
    draft: LaunchTokenDraft,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        RefText(
            text = "Details",
            size = 20f,
            color = WalletStyle.white,
            weight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(rd(12f)))
        RefText(
            text = "Coming soon",
            size = 16f,
            color = WalletStyle.muted,
        )
    }
}

/**
 * Draws a 124-unit blob avatar on a black background. The isSpxtr flag only picks the seed: 44
 * when set, 0 otherwise. The same flag always gives the same avatar.
 */
@Composable
private fun CommunityDetailArtwork(
    tokenName: String,
    artworkUri: String?,
    isSpxtr: Boolean,
) {
    val size = rd(124f)
    val avatarColors = mapOf("Background" to WalletStyle.black)

    if (isSpxtr) {
        RefBlobAvatar(colors = avatarColors, size = size, seed = 44)
    } else {
        RefBlobAvatar(colors = avatarColors, size = size, seed = 0)
    }
}

/**
 * Glass panel holding Buy and/or Sell buttons. A running operation on either side disables both
 * buttons, so a second trade cannot start meanwhile. Only the running side shows progress. For
 * example, sellInProgress=true leaves Buy disabled without a spinner and Sell disabled with one.
 */
@Composable
private fun CommunityDetailTradeActions(
    showBuy: Boolean,
    showSell: Boolean,
    buyInProgress: Boolean,
    sellInProgress: Boolean,
    onBuy: () -> Unit,
    onSell: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val anyInProgress = buyInProgress || sellInProgress
    // navigationBarsPadding keeps the panel above the system navigation bar. The outer padding
    // comes before shadow, so the shadow follows the inset panel. clip=false keeps the shadow from
    // cutting off the content.
    RefGlassPanel(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = rd(20f), vertical = rd(18f))
            .shadow(
                elevation = rd(20f),
                clip = false,
            ),
        topCorners = true,
        paddingHorizontal = rd(16f),
        paddingTop = rd(14f),
        paddingBottom = rd(14f),
    ) {
        // Each visible button gets weight 1f, so with both shown they split the row evenly with a
        // 12-unit gap.
        Row(horizontalArrangement = Arrangement.spacedBy(rd(12f))) {
            if (showBuy) {
                RefPrimaryButton(
                    text = "Buy",
                    onClick = onBuy,
                    modifier = Modifier.weight(1f),
                    enabled = !anyInProgress,
                    inProgress = buyInProgress,
                )
            }
            if (showSell) {
                // The weight goes on a wrapper Box and the ghost button fills it, giving Sell the
                // same share as Buy.
                Box(modifier = Modifier.weight(1f)) {
                    RefGhostButton(
                        text = "Sell",
                        onClick = onSell,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !anyInProgress,
                        inProgress = sellInProgress,
                    )
                }
            }
        }
    }
}
