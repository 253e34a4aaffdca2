/*
 * Gathers six kinds of activity into ActivityRow values, sorts them together by timestamp and
 * keeps the newest few, then draws a header with Refresh and See all, any storage or availability
 * notices, and the rows. Each source gets its own title, amount and detail format, and only some
 * rows are tappable. The composable holds no state of its own; it rebuilds the whole list on every
 * recomposition from the lists and maps the caller passes in.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.BuildConfig
import com.ixmerio.app.data.CompletedPurchaseSide
import com.ixmerio.app.data.CompletedPurchaseTransaction
import com.ixmerio.app.data.WalletActivityStatus
import com.ixmerio.app.data.WalletTransaction
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import com.ixmerio.app.wallet.TransferJournalRecord
import com.ixmerio.app.wallet.TransferStatus
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The cap applies after all sources are merged and sorted, so one busy source can push every other
 * source off the home list.
 */
private const val HOME_ACTIVITY_ROWS = 5

/**
 * The home's recent activity: transfers sent from this app, the wallets' on-chain transactions,
 * completed purchases and the preview, prediction and community rows, newest first, at most five.
 */
@Composable
internal fun HomeWalletTransactions(
    orderRequests: List<TransferJournalRecord>,
    walletTransactions: List<WalletTransaction>,
    purchaseTransactions: List<CompletedPurchaseTransaction>,
    walletActivityStatus: WalletActivityStatus?,
    historyStorageHealthy: Boolean,
    onSeeAll: () -> Unit,
    unitPricesUsd: Map<String, BigDecimal>,
    stockSymbols: Map<String, String>,
    previewSpcxxPosition: PreviewSpcxxPosition?,
    onPreviewSpcxxTransaction: () -> Unit,
    previewWalletState: PreviewWalletState,
    onRefreshTransactions: () -> Unit,
    onClearLocalUiFlow: () -> Unit,
    predictionTransfers: List<PredictionMainTransferItem>,
    communityActivity: List<CommunityUiActivity>,
    onPredictionBalance: () -> Unit,
) {
    // A transfer shows once: its on-chain transaction replaces the app's own record.
    val onChain = walletTransactions.map { it.id }.toSet()
    // Rows are collected in source order and then sorted; sortedByDescending is stable, so rows
    // with equal timestamps keep this insertion order.
    val rows = buildList {
        // A record with no transaction id is always shown. Its detail comes from
        // transferStatusLabel, and tapping it opens the full transfer list. For example, an amount
        // of 1.500 SOL reads "-1.5 SOL".
        orderRequests.filter { it.transactionId == null || it.transactionId !in onChain }.forEach { record ->
            add(ActivityRow(record.createdAtEpochMillis, "Sent ${record.assetSymbol}", "-${plain(record.amount)} ${record.assetSymbol}", transferStatusLabel(record.status), onSeeAll))
        }
        // The USD value prefers the transaction's own valueUsd and falls back to unit price times
        // amount. For example, 2 × 1.2345 gives 2.4690, shown as "$2.47". With neither value, the
        // detail shows Confirmed or Pending instead. These rows are not tappable.
        walletTransactions.forEach { tx ->
            val value = tx.valueUsd ?: unitPricesUsd[tx.assetId]?.multiply(tx.amount)
            add(ActivityRow(tx.occurredAtEpochMillis, if (tx.incoming) "Received ${tx.symbol}" else "Sent ${tx.symbol}",
                "${if (tx.incoming) "+" else "-"}${plain(tx.amount)} ${tx.symbol}", value?.let { "$${usd(it)}" } ?: if (tx.confirmed) "Confirmed" else "Pending", null))
        }
        purchaseTransactions.forEach { purchase ->
            val symbol = stockSymbols[purchase.stockId] ?: purchase.stockId
            // Any side other than BUY is labelled as a sale.
            val bought = purchase.side == CompletedPurchaseSide.BUY
            add(ActivityRow(purchase.completedAtEpochMillis, if (bought) "Bought $symbol" else "Sold $symbol", "${plain(purchase.tokenAmount)} $symbol", "$${usd(purchase.amountUsd)}", null))
        }
        // Prediction transfers always show USDC as their detail, and tapping them opens the
        // prediction balance.
        predictionTransfers.forEach { item ->
            add(ActivityRow(item.occurredAtMillis, if (item.incomingToMain) "From predictions" else "To predictions", "$${usd(item.amountUsd)}", "USDC", onPredictionBalance))
        }
        // The kind's enum name is turned into a capitalised word, for example BUY becomes "Buy".
        // With no USD amount the amount text is empty, and the empty detail hides the second line
        // (see the check below).
        communityActivity.forEach { item ->
            add(ActivityRow(item.occurredAtMillis, "${item.kind.name.lowercase().replaceFirstChar { it.uppercase() }} ${item.symbol}", item.amountUsd?.let { "$${usd(it)}" } ?: "", "", null))
        }
        // This debug-only row has timestamp 0. It sorts after every row with a positive timestamp,
        // so it only appears when fewer than five such rows exist.
        if (BuildConfig.DEBUG && previewWalletState.funded && previewSpcxxPosition != null) {
            add(ActivityRow(0L, "Bought SPCXX", "${plain(previewSpcxxPosition.tokens)} SPCXX", "$${usd(previewSpcxxPosition.spentUsd)}", onPreviewSpcxxTransaction))
        }
    }.sortedByDescending { it.at }.take(HOME_ACTIVITY_ROWS)

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(rd(14f))) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            RefText(
                "Activity", 20f, WalletStyle.white, FontWeight.Medium,
                Modifier.weight(1f).pointerInput(onClearLocalUiFlow) {
                    // The long press acts only in debug builds. pointerInput is keyed on the
                    // callback, so the gesture detector restarts when the callback changes.
                    detectTapGestures(onLongPress = { if (BuildConfig.DEBUG) onClearLocalUiFlow() })
                },
            )
            RefText(
                "Refresh", 14f, WalletStyle.muted, FontWeight.Medium,
                Modifier.clickable(role = Role.Button, onClick = onRefreshTransactions)
                    .semantics { contentDescription = "Refresh activity" }.padding(rd(6f)),
            )
            RefText(
                "See all", 14f, WalletStyle.white, FontWeight.Medium,
                Modifier.clickable(role = Role.Button, onClick = onSeeAll)
                    .semantics { contentDescription = "See all transfers" }.padding(rd(6f)),
            )
        }
        // This notice is independent of the rows and shows even when rows are present.
        if (!historyStorageHealthy) {
            RefText("Transfer history could not be saved on this device.", 13f, WalletStyle.muted)
        }
        when {
            // Without an else branch, a null status or any other status adds no notice.
            walletActivityStatus == WalletActivityStatus.UNAVAILABLE ->
                RefText("Activity is unavailable right now.", 14f, WalletStyle.muted)
            walletActivityStatus == WalletActivityStatus.PARTIAL ->
                RefText("Some wallets' activity is unavailable.", 14f, WalletStyle.muted)
        }
        // The empty message can appear together with the availability notices above it.
        if (rows.isEmpty()) RefText("No activity yet", 15f, WalletStyle.muted)
        // A row gets a click target only when it has an onClick.
        rows.forEach { row ->
            Row(
                Modifier.fillMaxWidth()
                    .then(if (row.onClick != null) Modifier.clickable(role = Role.Button, onClick = row.onClick) else Modifier),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RefText(row.title, 15f, WalletStyle.white, FontWeight.Medium, Modifier.weight(1f))
                Column(horizontalAlignment = Alignment.End) {
                    RefText(row.amount, 15f, WalletStyle.white)
                    // An empty detail adds no second line, so the amount sits alone.
                    if (row.detail.isNotEmpty()) RefText(row.detail, 12f, WalletStyle.muted)
                }
            }
        }
    }
}

/**
 * at is epoch milliseconds and is used only for ordering, never shown.
 */
private class ActivityRow(val at: Long, val title: String, val amount: String, val detail: String, val onClick: (() -> Unit)?)

/**
 * A null status means the transfer was never submitted.
 */
internal fun transferStatusLabel(status: TransferStatus?): String = when (status) {
    null -> "Not sent"
    TransferStatus.PENDING -> "Pending"
    TransferStatus.CONFIRMED -> "Confirmed"
    TransferStatus.FAILED -> "Failed"
}

/**
 * stripTrailingZeros alone would turn 100 into 1E+2; toPlainString keeps it as "100", and 1.2500
 * becomes "1.25".
 */
private fun plain(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()

/**
 * Always two decimals, rounded half up: 0.005 becomes "0.01" and 3 becomes "3.00".
 */
private fun usd(value: BigDecimal): String = value.setScale(2, RoundingMode.HALF_UP).toPlainString()
