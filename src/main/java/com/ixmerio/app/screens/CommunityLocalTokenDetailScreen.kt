/*
 * Lays out the local community token's detail page as one lazy column of six items: top bar,
 * header, strip, a price chart with range tabs, a collapsible loan-backed value card, and a pay-in
 * card. The screen owns the loan card's expanded flag and passes it down with a toggle lambda, so
 * the card holds no state of its own. The chart keeps its own selected range. It rebuilds its
 * points through spxtrLocalTrendValues only when that range changes, and plots them as fractions
 * of the drawable height. The pay-in card starts a merchant launcher, and that launcher's callback
 * shows a toast.
 */
package com.ixmerio.app.screens

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.SquareLogo
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import com.ixmerio.core.stock.ChartRange

@Composable
fun CommunityTokenDetailScreen(communityName: String, back: () -> Unit) {
    // This is held at screen level rather than inside the item. Lazy items that scroll off are
    // disposed, and state remembered inside them would reset.
    var loansExpanded by remember { mutableStateOf(false) }
    // The item order fixes the top-to-bottom order of sections. Spacing is 26 between items, with
    // a deeper bottom padding of 30 so the last card clears the edge.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = rd(20f), end = rd(20f), top = rd(10f), bottom = rd(30f)),
        verticalArrangement = Arrangement.spacedBy(rd(26f)),
    ) {
        item { CommunityLocalTopBar(back) }
        item { CommunityLocalTokenHeader() }
        item { CommunityLocalStrip() }
        item { CommunityLocalTrend() }
        // The lambda flips the screen-level flag, and the card recomposes with the new value on
        // the next frame.
        item { CommunityLocalLoanBackedValue(loansExpanded) { loansExpanded = !loansExpanded } }
        item { CommunityLocalPayIn() }
    }
}

/**
 * Draws a line chart over a centred logo, with a badge in the top-left corner and a row of range
 * tabs below it. A tab tap changes range, which re-keys the values and redraws the line.
 */
@Composable
private fun CommunityLocalTrend() {
    // The list order is the left-to-right tab order, and each label also goes into the chart's and
    // its tab's content description.
    val ranges = listOf(
        ChartRange.ONE_HOUR to "1H",
        ChartRange.ONE_DAY to "1D",
        ChartRange.ONE_WEEK to "1W",
        ChartRange.ONE_MONTH to "1M",
        ChartRange.YEAR_TO_DATE to "YTD",
    )
    // Starts on ONE_DAY. This is a plain remember, so the choice returns to ONE_DAY when this lazy
    // item leaves composition.
    var range by remember { mutableStateOf(ChartRange.ONE_DAY) }
    // Keyed on range, so the trend values are rebuilt only when a different tab is picked, not on
    // every recomposition.
    val values = remember(range) { spxtrLocalTrendValues(range) }
    Column(Modifier.fillMaxWidth()) {
        RefText("Chart", 20f, WalletStyle.white, FontWeight.SemiBold)
        Spacer(Modifier.height(rd(16f)))
        // This lookup always finds a match, because range only ever takes values from ranges, and
        // the initial ONE_DAY is among them.
        Box(Modifier.fillMaxWidth().height(rd(222f)).semantics { contentDescription = "${ranges.first { it.first == range }.second} token chart" }) {
            // Box children draw in order, so the logo is painted first and the Canvas line and
            // badge cover it.
            Box(Modifier.align(Alignment.Center)) { SquareLogo(40f, .07f) }
            Canvas(Modifier.fillMaxSize()) {
                // The insets are in dp converted to pixels, so the 3.5dp end dot and the round
                // stroke caps stay inside the canvas.
                val l = 8f * density
                // The top inset is larger than the side inset so the top of the line has room for
                // the round cap.
                val t = 16f * density
                // b is the baseline in pixels, 18dp above the bottom edge, and value 0 is drawn on
                // it.
                val b = size.height - 18f * density
                // A faint 1px baseline spans the full width, unlike the line, which stops at the
                // side insets.
                drawLine(WalletStyle.white.copy(.045f), Offset(0f, b), Offset(size.width, b), 1f)
                val p = Path()
                // x spreads points evenly between l and width - l. With 5 values, width 300 and l
                // 8, the step is 284 / 4 = 71, giving x = 8, 79, 150, 221, 292.
                values.forEachIndexed { i, value ->
                    val x = l + (size.width - 2f * l) * i / (values.size - 1)
                    // Values are read as fractions: 0 sits on the baseline b and 1 on the top
                    // inset t. With t 16, b 200 and value 0.5, y is 108.
                    val y = b - (b - t) * value
                    // The first point starts the path and every later one adds a straight segment,
                    // so points join in list order.
                    if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
                }
                // The stroke width is 2.5dp converted to pixels, matching the dp insets above.
                drawPath(p, P.lime, style = Stroke(2.5f * density, cap = StrokeCap.Round))
                // The last point's x is always width - l, so the end dot sits exactly on the
                // line's final vertex.
                drawCircle(P.lime, 3.5f * density, Offset(size.width - l, b - (b - t) * values.last()))
            }
            // Drawn after the Canvas, this pill badge sits above the line, inset 8 from the
            // top-left corner.
            Box(
                Modifier.align(Alignment.TopStart).padding(start = rd(8f), top = rd(8f)).clip(CircleShape).background(WalletStyle.panel).padding(horizontal = rd(13f), vertical = rd(7f)),
                contentAlignment = Alignment.Center,
            ) { RefText("Newly Launched", 12f, P.lime, FontWeight.SemiBold) }
        }
        Spacer(Modifier.height(rd(13f)))
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            // Clicking a tab only sets range. The keyed remember then recomputes values, and the
            // selected tab's styling follows from the comparison below.
            ranges.forEach { (item, label) ->
                val selected = item == range
                // The selected tab gets the panel background and white text, the others a clear
                // background and muted text. Role.Tab and the selected flag report the choice to
                // accessibility services.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(rd(10f)))
                        .background(if (selected) WalletStyle.panel else Color.Transparent)
                        .clickable(role = Role.Tab) { range = item }
                        .semantics { this.selected = selected; contentDescription = "$label token chart" }
                        .padding(horizontal = rd(12f), vertical = rd(8f)),
                    contentAlignment = Alignment.Center,
                ) { RefText(label, 14f, if (selected) WalletStyle.white else WalletStyle.muted, FontWeight.Medium) }
            }
        }
    }
}

/**
 * The card is stateless: expanded comes from the caller, and toggle asks the caller to flip it.
 * The border colour and the state description both follow the flag.
 */
@Composable
private fun CommunityLocalLoanBackedValue(expanded: Boolean, toggle: () -> Unit) {
    val shape = RoundedCornerShape(rd(10f))
    Column(
        Modifier
            .fillMaxWidth()
            .border(.8.rd(), if (expanded) WalletStyle.hairline else WalletStyle.white.copy(.055f), shape)
            .background(WalletStyle.panel, shape)
            .semantics { stateDescription = if (expanded) "Loan-backed value expanded" else "Loan-backed value collapsed" },
    ) {
        // Only the header row is clickable, so taps on the expanded note do not collapse the card.
        // With indication null and a remembered interaction source, no ripple is drawn.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClickLabel = "Expand loan-backed value", role = Role.Button, onClick = toggle)
                .padding(rd(15f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f).padding(end = rd(14f))) {
                RefText("Loan-Backed Value", 15.5f, WalletStyle.white, FontWeight.SemiBold)
                RefText("Assets backing this community token", 12.8f, WalletStyle.secondaryText)
            }
            // The amount is fixed text. Its minimum width of 88 keeps the right-aligned figure
            // column from shrinking.
            RefText("\$0.00", 16.8f, WalletStyle.white, FontWeight.SemiBold, textAlign = TextAlign.End, modifier = Modifier.widthIn(min = 88.rd()))
            Spacer(Modifier.width(rd(12f)))
            // The chevron glyph follows expanded and sits in a fixed 16-wide slot, so the swap
            // does not shift the row.
            Text(if (expanded) "⌃" else "⌄", color = WalletStyle.muted, fontSize = 16.sp.rd(), textAlign = TextAlign.Center, modifier = Modifier.width(rd(16f)))
        }
        // The explanatory note grows in and shrinks out vertically whenever the flag changes, and
        // its width is capped at 330.
        AnimatedVisibility(expanded, enter = expandVertically(), exit = shrinkVertically()) {
            RefText(
                "Community loans will add collateral value here. Unclaimable interest remains keyed to reserve-backed loans.",
                13.8f, WalletStyle.muted,
                modifier = Modifier.padding(start = rd(15f), end = rd(15f), bottom = rd(18f)).widthIn(max = 330.rd()),
            )
        }
    }
}

@Composable
private fun CommunityLocalPayIn() {
    // The context is captured here for the launcher callback below. The Pay Now button passes a
    // merchant with id "spxtr_pay" and a label built from SPXTR.
    val context = LocalContext.current
    // The toast runs from the launcher's callback, not on the button press. The merchant passed
    // back is not used.
    val openBtcPay = rememberBTCPayMerchantLauncher {
        merchant ->
        Toast.makeText(context, "$SPXTR Pay submitted", Toast.LENGTH_SHORT).show()
    }
    Card("", roundedCorners = true) {
        Row(Modifier.fillMaxWidth().height(rd(97f)), verticalAlignment = Alignment.CenterVertically) {
            // This column has a fixed width. The weighted spacer takes whatever width is left
            // between it and the 196-wide button.
            Column(Modifier.width(rd(330f))) {
                // The logo and title sit in one row, with a 14-wide gap between them.
                Row(verticalAlignment = Alignment.CenterVertically) { SquareLogo(36f, .13f); Spacer(Modifier.width(rd(14f))); RefText("Pay with $SPXTR", 12f, WalletStyle.white, FontWeight.SemiBold) }
                Spacer(Modifier.height(rd(8f)))
                RefText("$SPXTR Pay accepts merchant invoices, QR cards, or tap-and-go. Amounts convert automatically before the merchant settles.", 8.8f, WalletStyle.muted)
            }
            Spacer(Modifier.weight(1f))
            // fillMaxHeight makes the button as tall as the 97-high row.
            Button({ openBtcPay(BTCPayMerchant("spxtr_pay", "$SPXTR Pay")) }, Modifier.fillMaxHeight().width(rd(196f)), colors = ButtonDefaults.buttonColors(P.lime, Color.Black), shape = RoundedCornerShape(rd(10f))) {
                // BoldText gives the lime button its black 13-size label.
                BoldText("Pay Now", 13f)
            }
        }
    }
}
