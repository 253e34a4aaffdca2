package com.ixmerio.app.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.BuildConfig
import com.ixmerio.app.data.LiveWalletTokenHolding
import com.ixmerio.app.data.WalletBalancePhase
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import com.ixmerio.core.stock.StockId
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * The Account tab: the balance, the wallet's tokens (each opens on Solscan), its stocks (each opens
 * the stock), its devnet SOL and, in debug builds, the preview wallet and what it bought. Holding
 * "Tokens" clears the local preview data, as do the preview's own remove actions.
 */
@Composable
internal fun AccountScreen(
    balanceUsd: BigDecimal?,
    tokenHoldings: List<LiveWalletTokenHolding>,
    holdings: List<PrimaryStockRow>,
    onStockOpen: (StockId) -> Unit,
    previewSpcxxHolding: PreviewStockHolding?,
    onPreviewSpcxxOpenTransaction: () -> Unit,
    onPreviewSpcxxRemove: () -> Unit,
    previewHoldings: List<PreviewStockHolding>,
    previewCommunityTokens: List<CommunityScannedTokenPurchase>,
    onPreviewCommunityToken: (String) -> Unit,
    onPreviewOpenTransaction: (PreviewStockHolding) -> Unit,
    onPreviewRemoveAll: () -> Unit,
    previewSolAvailable: BigDecimal?,
    previewSolAvailableUsd: BigDecimal?,
    previewUsdcAvailable: BigDecimal?,
    onPreviewFaucet: () -> Unit,
    devnetSolAvailable: BigDecimal?,
    onTokenOpen: (LiveWalletTokenHolding) -> Unit,
    onDevnetSolAirdrop: () -> Unit,
    accountNotice: String?,
    balancePlaceholder: String,
    portfolioPhase: WalletBalancePhase,
    walletConnected: Boolean,
    demoLabActions: Boolean,
) {
    // The local data actions are debug-only, and only where the caller offers them.
    val labActions = BuildConfig.DEBUG && demoLabActions
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = rd(26f)),
        verticalArrangement = Arrangement.spacedBy(rd(12f)),
    ) {
        RefText("Account", 34f, WalletStyle.white, FontWeight.Light, Modifier.padding(top = rd(16f)))
        RefText(balanceUsd?.let { "$" + usd(it) } ?: balancePlaceholder, 40f, WalletStyle.white, FontWeight.Medium)
        when {
            !walletConnected -> RefText("No wallet connected yet.", 14f, WalletStyle.muted)
            portfolioPhase == WalletBalancePhase.UNAVAILABLE -> RefText("Balance is unavailable right now.", 14f, WalletStyle.muted)
        }
        accountNotice?.let { RefText(it, 14f, WalletStyle.muted) }

        Heading("Tokens", if (labActions) onPreviewRemoveAll else null)
        tokenHoldings.forEach { holding ->
            HoldingRow(holding.symbol, "${plain(holding.quantity)} ${holding.symbol}", holding.valueUsd?.let { "$" + usd(it) } ?: "",
                "View ${holding.symbol} on Solscan") { onTokenOpen(holding) }
        }
        devnetSolAvailable?.let { sol ->
            HoldingRow("Devnet SOL", "${plain(sol)} SOL", "devnet", "View devnet SOL on Solscan", onClick = onDevnetSolAirdrop)
        }
        if (tokenHoldings.isEmpty() && devnetSolAvailable == null) RefText("No tokens yet", 15f, WalletStyle.muted)

        Heading("Stocks", null)
        holdings.forEach { row ->
            HoldingRow(row.stock.symbol, row.stock.name, stockPrice(row.stock.quote.price), "Open ${row.stock.symbol}") {
                onStockOpen(row.stock.id)
            }
        }
        if (holdings.isEmpty()) RefText("No stocks yet", 15f, WalletStyle.muted)

        val previewShown = previewSolAvailable != null || previewHoldings.isNotEmpty() ||
            previewSpcxxHolding != null || previewCommunityTokens.isNotEmpty()
        if (BuildConfig.DEBUG && previewShown) {
            Heading("Preview", if (labActions) onPreviewFaucet else null)
            previewSolAvailable?.let { sol ->
                HoldingRow("Preview SOL", "${plain(sol)} SOL", previewSolAvailableUsd?.let { "$" + usd(it) } ?: "", null, onClick = null)
            }
            previewUsdcAvailable?.takeIf { it.signum() > 0 }?.let { usdc ->
                HoldingRow("Preview USDC", "${plain(usdc)} USDC", "$" + usd(usdc), null, onClick = null)
            }
            previewHoldings.forEach { holding ->
                HoldingRow(holding.stock.symbol, "${plain(holding.tokens)} ${holding.stock.symbol}", "$" + usd(holding.valueUsd),
                    "Preview ${holding.stock.symbol} purchase") { onPreviewOpenTransaction(holding) }
            }
            previewSpcxxHolding?.let { holding ->
                HoldingRow(holding.stock.symbol, "${plain(holding.tokens)} ${holding.stock.symbol}", "$" + usd(holding.valueUsd),
                    "Preview ${holding.stock.symbol} purchase", if (labActions) onPreviewSpcxxRemove else null, onPreviewSpcxxOpenTransaction)
            }
            previewCommunityTokens.forEach { token ->
                val symbol = token.symbol ?: token.name ?: token.mintAddress.take(6)
                HoldingRow(symbol, token.receivedTokens?.let { "${plain(it)} $symbol" } ?: "", token.spentUsd?.let { "$" + usd(it) } ?: "",
                    "Open $symbol") { onPreviewCommunityToken(token.mintAddress) }
            }
        }
        Spacer(Modifier.height(rd(120f)))
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Heading(title: String, onLongPress: (() -> Unit)?) {
    RefText(
        title, 20f, WalletStyle.white, FontWeight.Medium,
        Modifier.padding(top = rd(14f)).then(
            if (onLongPress == null) Modifier else Modifier.combinedClickable(onLongClick = onLongPress, onClick = {}),
        ),
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HoldingRow(
    title: String,
    amount: String,
    detail: String,
    description: String?,
    onLongPress: (() -> Unit)? = null,
    onClick: (() -> Unit)?,
) {
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.combinedClickable(role = Role.Button, onLongClick = onLongPress, onClick = onClick) else Modifier)
            .then(if (description != null) Modifier.semantics { contentDescription = description } else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RefText(title, 16f, WalletStyle.white, FontWeight.Medium, Modifier.weight(1f), maxLines = 1)
        Spacer(Modifier.width(rd(8f)))
        Column(horizontalAlignment = Alignment.End) {
            RefText(amount, 15f, WalletStyle.white, maxLines = 1)
            if (detail.isNotEmpty()) RefText(detail, 12f, WalletStyle.muted, maxLines = 1)
        }
    }
}

private val usdFormat = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US))

private fun usd(value: BigDecimal): String = usdFormat.format(value)

private fun plain(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()
