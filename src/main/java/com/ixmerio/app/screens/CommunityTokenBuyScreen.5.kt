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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import java.math.BigDecimal
import java.math.RoundingMode

private val tokenBuyFrame = Color(0xFF111213)

@Composable
fun CommunityTokenSellScreen(
    tokenName: String,
    symbol: String,
    artworkUri: String?,
    heldTokens: BigDecimal,
    solPriceUsd: BigDecimal,
    onClose: () -> Unit,
    onConfirm: (BigDecimal, BigDecimal) -> Unit,
    modifier: Modifier = Modifier,
    processing: Boolean = false,
    error: String? = null
) {
    // Keyed on symbol, so switching to another token starts again at "0". The value also survives
    // configuration changes.
    var amountInput by rememberSaveable(symbol) { mutableStateOf("0") }
    // Also keyed on symbol, so a new token always opens in edit mode rather than review.
    var reviewing by rememberSaveable(symbol) { mutableStateOf(false) }
    val sold = resolveCommunityTokenSellAmount(amountInput, heldTokens)
    // compareTo ignores scale, so "1.0" and "1" count as equal here, where equals would not.
    val exceedsHolding = sold != null && sold.compareTo(heldTokens) > 0
    val sellPrice = BigDecimal.ONE
    val tokensPerUsd = spxtrPreviewReceivedTokensUsd(sellPrice)
    // Rounds down so the USD proceeds are never overstated. For example, 10 sold at 4 tokens per
    // USD gives 2.500000000.
    val proceedsUsd = if (sold == null || tokensPerUsd == null || tokensPerUsd.signum() <= 0) null
        else sold.divide(tokensPerUsd, 9, RoundingMode.DOWN)
    // A zero or negative SOL price gives no SOL figure, which also makes the sale invalid. For
    // example, 2.5 USD at 150 gives 0.016666667 SOL.
    val proceedsSol = if (proceedsUsd == null || solPriceUsd.signum() <= 0) null
        else proceedsUsd.divide(solPriceUsd, 9, RoundingMode.HALF_UP)
    // Amounts so small that they round to zero USD or zero SOL cannot be sold, even when they
    // parse.
    val valid = sold != null && proceedsUsd != null && proceedsUsd.signum() > 0 &&
        proceedsSol != null && proceedsSol.signum() > 0 && !exceedsHolding
    val ticker = symbol.trim().removePrefix("$").ifBlank { "Token" }
    // A sale in flight swallows back. During review, back returns to editing instead of closing.
    // The header button and the system back share this lambda.
    val back: () -> Unit = remember(processing, onClose, reviewing) {
        {
            when {
                processing -> Unit
                reviewing -> reviewing = false
                else -> onClose()
            }
        }
    }
    BackHandler(onBack = back)
    Column(modifier.fillMaxSize().background(P.background)) {
        Row(
            Modifier.fillMaxWidth().height(rd(74f)).padding(horizontal = rd(22f)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(rd(46f)).clip(CircleShape).background(WalletStyle.panel)
                    .clickable(enabled = !processing, role = Role.Button, onClick = back)
                    .semantics { contentDescription = if (reviewing) "Edit sell amount" else "Close token sell" },
                contentAlignment = Alignment.Center
            ) { RefIcon("back", 22f, WalletStyle.white) }
            Spacer(Modifier.width(rd(16f)))
            RefText(if (reviewing) "Review sale" else "Sell token", 20f, WalletStyle.white,
                FontWeight.SemiBold, Modifier.semantics { heading() })
        }
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState()).padding(bottom = rd(18f))
        ) {
            Spacer(Modifier.height(rd(22f)))
            Row(
                Modifier.fillMaxWidth().padding(horizontal = rd(22f)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TokenBuyArtwork(tokenName, ticker, artworkUri)
                Spacer(Modifier.width(rd(13f)))
                Column {
                    RefText(tokenName.ifBlank { ticker }, 19f, WalletStyle.white, FontWeight.SemiBold,
                        maxLines = 1)
                    // "$$ticker" prints a literal "$" before the ticker. Stripping "$" above keeps
                    // it from doubling.
                    RefText("$$ticker", 13f, WalletStyle.muted, FontWeight.Medium)
                }
            }
            Spacer(Modifier.height(rd(28f)))
            Column(
                Modifier.fillMaxWidth().padding(horizontal = rd(22f))
                    .clip(RoundedCornerShape(rd(30f))).background(tokenBuyFrame).padding(rd(5f)),
                verticalArrangement = Arrangement.spacedBy(rd(4f))
            ) {
                TokenBuyAmountCard(
                    label = "You sell",
                    amount = amountInput,
                    currency = ticker,
                    leading = { TokenBuyArtwork(tokenName, ticker, artworkUri, 24f) },
                    meta = "Available " + tokenBuyNumber(heldTokens),
                    editable = true,
                    onMax = if (!reviewing && heldTokens.signum() > 0) {
                        { amountInput = tokenBuyNumber(heldTokens) }
                    } else null,
                    approx = proceedsUsd?.let { "\u2248 $" + tokenBuyMoney(it) }
                )
                TokenBuyAmountCard(
                    label = "You receive",
                    amount = proceedsSol?.let { tokenBuyNumber(it) } ?: "\u2014",
                    currency = "SOL",
                    leading = { TokenBuyArtwork("Solana", "SOL", null, 24f) },
                    meta = null,
                    editable = false,
                    approx = proceedsUsd?.let { "\u2248 $" + tokenBuyMoney(it) }
                )
            }
            // Details are shown only in review, and only while both amounts still resolve.
            if (reviewing && sold != null && proceedsUsd != null) {
                Spacer(Modifier.height(rd(15f)))
                Column(Modifier.fillMaxWidth().padding(horizontal = rd(24f))) {
                    RefText("You will sell", 13f, WalletStyle.muted)
                    Spacer(Modifier.height(rd(4f)))
                    RefText(
                        tokenBuyNumber(sold) + " " + ticker, 17f, WalletStyle.white,
                        FontWeight.SemiBold, Modifier.fillMaxWidth(), maxLines = 2
                    )
                    RefText("\u2248 $" + tokenBuyMoney(proceedsUsd) + " in SOL", 13f, WalletStyle.muted,
                        modifier = Modifier.fillMaxWidth())
                }
            } else if (exceedsHolding) {
                Spacer(Modifier.height(rd(15f)))
                RefText("Not enough " + ticker, 13f, P.pink,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = rd(24f)))
            }
            if (!error.isNullOrBlank()) {
                Spacer(Modifier.height(rd(15f)))
                RefText(error, 13f, P.pink,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = rd(24f)), maxLines = 3)
            }
        }
        Column(Modifier.fillMaxWidth().background(P.background)) {
            val enabled = valid && !processing
            // Order matters: processing wins over review, and review wins over input errors, so
            // the label matches the current state.
            val action = when {
                processing -> "Selling\u2026"
                reviewing -> "Confirm Sale"
                sold == null -> "Enter amount"
                exceedsHolding -> "Not enough " + ticker
                else -> "Review Sale"
            }
            // First tap opens the review, the second one confirms the sale
            val perform: () -> Unit = remember(reviewing, onConfirm, sold, proceedsUsd) {
                {
                    if (reviewing) {
                        // Passes the token amount and the USD proceeds, not the SOL figure. If
                        // either is missing, the tap does nothing.
                        if (sold != null && proceedsUsd != null) onConfirm(sold, proceedsUsd)
                    } else {
                        reviewing = true
                    }
                }
            }
            Box(
                Modifier.padding(horizontal = rd(22f)).fillMaxWidth().height(rd(53f))
                    .clip(CircleShape).background(if (enabled) P.sellRed else P.chip)
                    .clickable(enabled = enabled, role = Role.Button, onClick = perform)
                    .semantics(mergeDescendants = false) {
                        contentDescription = action
                        if (!enabled) disabled()
                    },
                contentAlignment = Alignment.Center
            ) {
                RefText(action, 18f, if (enabled) P.white else P.muted, FontWeight.Medium)
            }
            // The keypad is hidden during review, so the amount cannot change after the user sees
            // it.
            if (!reviewing) {
                Spacer(Modifier.height(rd(8f)))
                val addKey = remember(amountInput) {
                    { key: String ->
                        amountInput = appendCommunityTokenSellKey(amountInput, key)
                    }
                }
                // Backspace never leaves an empty field. Deleting the last digit of "5" gives "0".
                val backspace = remember(amountInput) {
                    { val next = amountInput.dropLast(1); amountInput = if (next.isEmpty()) "0" else next }
                }
                TokenBuyKeypad(addKey, backspace)
            }
            Spacer(Modifier.height(rd(7f)))
        }
    }
}
