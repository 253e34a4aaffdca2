/*
 * Shows a one-row card confirming a stock purchase: the stock's logo, "Bought SYMBOL", a second
 * line and a check mark. When a Solscan URL is given, the whole card becomes a button that passes
 * the current context and the URL to openPurchaseSolscan, and the second line invites the user to
 * view the transaction. Without a URL the card is not clickable and the second line is the stock's
 * name.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd
import com.ixmerio.core.stock.Stock

/** The notice of a completed buy of [buy]; with [solscanUrl] it opens the transaction on Solscan. */
@Composable
fun StockBuySuccessNotice(buy: Stock, modifier: Modifier = Modifier, solscanUrl: String? = null) {
    // The context is read during composition because the click lambda runs later, outside it, and
    // openPurchaseSolscan needs a context.
    val context = LocalContext.current
    Row(
        modifier.padding(horizontal = rd(16f)).fillMaxWidth().clip(RoundedCornerShape(rd(18f))).background(P.card)
            .then(if (solscanUrl != null) Modifier.clickable(role = Role.Button) { openPurchaseSolscan(context, solscanUrl) } else Modifier)
            .semantics(mergeDescendants = true) { contentDescription = "Bought ${buy.symbol}" }
            .padding(rd(16f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StockLogo(buy, 36f)
        Column(Modifier.padding(start = rd(12f)).weight(1f)) {
            RefText("Bought ${buy.symbol}", 16f, P.white, FontWeight.SemiBold)
            // The subtitle follows the same null check as the click, so the "View transaction"
            // wording appears only when a tap can open it.
            RefText(if (solscanUrl != null) "View transaction on Solscan" else buy.name, 13f, P.muted)
        }
        RefText("✓", 20f, P.lime)
    }
}
