/*
 * Builds the wallet home screen in Compose as one vertically scrolling column: an optional shared
 * header, a balance card, then a rounded panel holding two action buttons and the activity list.
 * HomeScreen takes all of its data as parameters and hands each user action back through
 * callbacks, so it holds no state of its own beyond remembered values. HomeWalletOverview formats
 * the balance and offers copying the shortened wallet address, and WalletHomeAction draws each
 * pill-shaped button. In debug builds, a funded preview wallet state is added into the displayed
 * balance before anything renders.
 */
package com.ixmerio.app.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.BuildConfig
import com.ixmerio.app.R
import com.ixmerio.app.data.CompletedPurchaseTransaction
import com.ixmerio.app.data.WalletActivityStatus
import com.ixmerio.app.data.WalletTransaction
import com.ixmerio.app.ui.BrandLogo
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle.balanceCard
import com.ixmerio.app.ui.WalletStyle.cream
import com.ixmerio.app.ui.WalletStyle.ink
import com.ixmerio.app.ui.WalletStyle.panel
import com.ixmerio.app.ui.WalletStyle.white
import com.ixmerio.app.ui.rd
import com.ixmerio.app.wallet.TransferJournalRecord
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalTime
import java.util.Locale

@Composable
fun HomeScreen(
    balance: BigDecimal?,
    walletAddress: String?,
    walletConnected: Boolean,
    displayName: String?,
    transactions: List<TransferJournalRecord>,
    walletTransactions: List<WalletTransaction> = emptyList(),
    purchaseTransactions: List<CompletedPurchaseTransaction> = emptyList(),
    walletActivityStatus: WalletActivityStatus? = null,
    stockSymbols: Map<String, String> = emptyMap(),
    unitPricesUsd: Map<String, BigDecimal> = emptyMap(),
    previewSpcxxPosition: PreviewSpcxxPosition? = null,
    onPreviewSpcxxTransaction: () -> Unit = {},
    previewWalletState: PreviewWalletState = PreviewWalletState(),
    previewPredictionFundedUsd: BigDecimal = BigDecimal.ZERO,
    onRefreshTransactions: () -> Unit = {},
    onClearLocalUiFlow: () -> Unit = {},
    predictionTransfers: List<PredictionMainTransferItem> = emptyList(),
    communityActivity: List<CommunityUiActivity> = emptyList(),
    onPredictionBalance: () -> Unit = {},
    historyStorageHealthy: Boolean,
    onStocks: () -> Unit,
    onReceive: () -> Unit,
    onSend: () -> Unit,
    onManage: () -> Unit,
    onHistory: () -> Unit,
    balancePlaceholder: String = "—",
    profileAvatarVariant: Int = 0,
    greeting: String = currentWalletGreeting(),
    showTopPanel: Boolean = true
) {
    // The preview amount is added only in debug builds when the preview state is funded, and a
    // null balance counts as zero there, so a null balance with 12.50 available shows 12.50;
    // otherwise the balance passes through unchanged, and a null makes the card show the
    // placeholder.
    val previewBalance =
        if (BuildConfig.DEBUG && previewWalletState.funded) {
            (balance ?: BigDecimal.ZERO).add(previewWalletState.availableUsd)
        } else {
            balance
        }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // The height is read from the outer BoxWithConstraints, outside the scrolling column, so
        // it stays finite and can size the lower panel.
        val pageHeight = maxHeight
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            if (showTopPanel) {
                SharedMainHeader(
                    avatarVariant = profileAvatarVariant,
                    onAccount = onManage,
                    onSearch = onStocks
                )
                Spacer(Modifier.height(rd(16f)))
            }
            Box(
                modifier = Modifier.fillMaxWidth().padding(horizontal = rd(26f)),
                contentAlignment = Alignment.TopStart
            ) {
                HomeWalletOverview(previewBalance, walletAddress, balancePlaceholder)
            }
            Spacer(Modifier.height(rd(26f)))
            // The panel's minimum height is the page height minus 338 with the header or 244
            // without, floored at 300; on an 800-high page with the header that gives 462, while a
            // 600-high page gives 262, which is raised to 300, so the panel background reaches the
            // bottom even when the list is short.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(
                        min = (pageHeight - rd(if (showTopPanel) 338f else 244f))
                            .coerceAtLeast(rd(300f))
                    )
                    .clip(RoundedCornerShape(topStart = rd(30f), topEnd = rd(30f)))
                    .background(panel)
                    .padding(start = rd(26f), top = rd(24f), end = rd(26f))
            ) {
                // Both buttons take weight 1, so they split the row's width equally after the 10
                // spacing.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(rd(10f)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    WalletHomeAction(
                        "Add",
                        "addCircle",
                        Modifier.weight(1f),
                        onClick = onReceive
                    )
                    // Send is enabled only while the wallet is connected, whereas Add is always
                    // enabled.
                    WalletHomeAction(
                        "Send",
                        "arrowUpRight",
                        Modifier.weight(1f),
                        onClick = onSend,
                        enabled = walletConnected
                    )
                }
                Spacer(Modifier.height(rd(26f)))
                HomeWalletTransactions(
                    orderRequests = transactions,
                    walletTransactions = walletTransactions,
                    purchaseTransactions = purchaseTransactions,
                    walletActivityStatus = walletActivityStatus,
                    historyStorageHealthy = historyStorageHealthy,
                    onSeeAll = onHistory,
                    unitPricesUsd = unitPricesUsd,
                    stockSymbols = stockSymbols,
                    previewSpcxxPosition = previewSpcxxPosition,
                    onPreviewSpcxxTransaction = onPreviewSpcxxTransaction,
                    previewWalletState = previewWalletState,
                    onRefreshTransactions = onRefreshTransactions,
                    onClearLocalUiFlow = onClearLocalUiFlow,
                    predictionTransfers = predictionTransfers,
                    communityActivity = communityActivity,
                    onPredictionBalance = onPredictionBalance
                )
                Spacer(Modifier.height(rd(112f)))
            }
        }
    }
}

/**
 * Uses the device clock's current hour: hours 5 to 11 give morning, 12 to 16 give afternoon, and
 * every other hour, including midnight to 4, gives evening, so 17 and 3 both give "Good evening".
 */
private fun currentWalletGreeting(): String = when (LocalTime.now().hour) {
    in 5..11 -> "Good morning"
    in 12..16 -> "Good afternoon"
    else -> "Good evening"
}

@Composable
private fun HomeWalletOverview(balance: BigDecimal?, address: String?, placeholder: String) {
    val context = LocalContext.current
    // Keyed on the balance, so formatting reruns only when the amount changes; US symbols fix
    // comma grouping and a dot decimal whatever the device locale, so 1234.5 becomes "1,234.50",
    // and DecimalFormat's default half-even rounding turns 0.125 into "0.12".
    val amount = remember(balance) {
        balance?.let { DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US)).format(it) }
    }
    Column(
        Modifier.fillMaxWidth().height(rd(218f))
            .clip(RoundedCornerShape(rd(28f)))
            .background(balanceCard)
            .padding(rd(18f)),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                BrandLogo(Modifier.size(rd(28f)), space = true)
                Spacer(Modifier.width(rd(6f)))
                RefText("Eleven", 18f, ink, FontWeight.SemiBold)
            }

            // Keeps the first 6 and last 4 characters around an ellipsis, so "ABCDEFGHIJKL" shows
            // as "ABCDEF…IJKL"; a null address shows a dash.
            val addressText = address?.let { "${it.take(6)}…${it.takeLast(4)}" } ?: "—"
            // Remembered on context and address so the same lambda is reused across
            // recompositions; it writes the full, unshortened address to the system clipboard as
            // plain text.
            val copyAddress: () -> Unit = remember(context, address) {
                {
                    address?.let { walletAddress ->
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(
                            ClipData.newPlainText("Solana wallet address", walletAddress)
                        )
                    }
                }
            }
            // The pill becomes clickable only when an address exists, and its accessibility label
            // switches between the copy action and the unavailable state to match.
            Row(
                Modifier
                    .heightIn(min = rd(40f))
                    .clip(CircleShape)
                    .background(ink.copy(alpha = 0.56f))
                    .then(
                        if (address != null) {
                            Modifier.clickable(role = Role.Button, onClick = copyAddress)
                        } else {
                            Modifier
                        }
                    )
                    .semantics {
                        contentDescription =
                            if (address == null) {
                                "Solana wallet address unavailable"
                            } else {
                                "Copy Solana wallet address"
                            }
                    }
                    .padding(horizontal = rd(10f), vertical = rd(7f)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RefText(addressText, 13f, white, FontWeight.Medium)
                // The copy icon appears only when there is something to copy, so the pill's look
                // matches whether it is clickable.
                if (address != null) {
                    Spacer(Modifier.width(rd(5f)))
                    RefIcon("copy", 16f, white)
                }
            }
        }

        // The template yields a literal dollar sign before the formatted amount, giving
        // "$1,234.50", while the placeholder is shown without one.
        val topText = amount?.let { "$$it" } ?: placeholder
        // The size steps down by the formatted length, commas included: "1,234.50" (8 characters)
        // gets 37, "12,345.67" (9) gets 31, "123,456,789.00" (14) gets 25, and the placeholder
        // gets 24.
        val amountSize = when {
            amount == null -> 24f
            amount.length > 11 -> 25f
            amount.length > 8 -> 31f
            else -> 37f
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            RefText(
                topText,
                amountSize,
                ink,
                FontWeight.Medium,
                Modifier
                    .weight(1f)
                    .semantics {
                        // The spoken label uses the formatted amount with a dollar sign when there
                        // is one, and otherwise reads out the placeholder text.
                        contentDescription =
                            if (amount != null) {
                                "Main wallet estimated balance \$$amount, supported assets across your wallets"
                            } else {
                                "Main wallet balance $placeholder"
                            }
                    }
            )
            Spacer(Modifier.width(rd(8f)))
            // The two images carry null descriptions, so this row's single description is what
            // accessibility services announce for the brand mark and wordmark together.
            Row(
                Modifier.semantics { contentDescription = "Wallet by Lanvira" },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.lanvira_square_blurple),
                    contentDescription = null,
                    modifier = Modifier.size(rd(19f))
                )
                Spacer(Modifier.width(rd(5f)))
                Image(
                    painter = painterResource(R.drawable.lanvira_wordmark_black),
                    contentDescription = null,
                    modifier = Modifier.width(rd(53f)).height(rd(16f)),
                    colorFilter = ColorFilter.tint(ink)
                )
            }
        }
    }
}

/**
 * Draws a 58-high circular pill with a cream vertical gradient fill and a white gradient border,
 * then lays out an icon and label centred inside it; only the click handler and the accessibility
 * description depend on enabled, and the styling stays the same either way.
 */
@Composable
private fun WalletHomeAction(
    label: String,
    icon: String,
    modifier: Modifier,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    Row(
        modifier
            .height(rd(58f))
            .clip(CircleShape)
            .background(
                Brush.verticalGradient(
                    0.00f to cream.copy(alpha = 0.94f),
                    1.00f to cream.copy(alpha = 0.79f)
                )
            )
            .border(
                rd(1f),
                Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.82f),
                        Color.White.copy(alpha = 0.22f)
                    )
                ),
                CircleShape
            )
            .then(
                if (enabled) {
                    // Clickable is applied after the clip and border but before the horizontal
                    // padding, so the whole pill, padding included, is the touch target and the
                    // press indication stays within the circle shape.
                    Modifier.clickable(role = Role.Button, onClick = onClick)
                } else {
                    Modifier
                }
            )
            .then(
                if (enabled) {
                    // The description is picked by comparing the label text: "Send" maps to "Send
                    // crypto", and any other label maps to "Add, receive crypto".
                    Modifier.semantics { contentDescription = if (label == "Send") "Send crypto" else "Add, receive crypto" }
                } else {
                    Modifier
                }
            )
            .padding(horizontal = rd(16f)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        RefIcon(icon, 19f, ink)
        Spacer(Modifier.width(rd(8f)))
        RefText(label, 15f, ink, FontWeight.Medium)
    }
}
