/*
 * Renders the bottom-sheet dialogs of a prediction market screen: a stake-amount picker, a stake
 * confirmation sheet and a rules explainer. All three are drawn inside the shared PredictionSheet
 * container, which owns the dialog window, scrim, panel styling, header and optional
 * swipe-to-dismiss gesture; each caller supplies only its body as a ColumnScope lambda. Selection
 * state is hoisted, so sheets report picks through callbacks such as onAmount and onSelect and
 * change only when the caller passes new values back. For swipe dismissal, the drag offset and
 * measured panel height are held in state objects shared by the draggable callback and
 * animatePanelGesture, which also receives the latest dismiss callback.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Shows the current stake and six fixed presets in two rows of three. Tapping a preset only calls
 * onAmount, so the highlighted tile moves only once the caller passes the new amount back in.
 * "Done", the scrim and the close button all just call onDismiss; there is no separate confirm
 * step.
 */
@Composable
fun PredictionAmountSheet(
    amount: Int,
    onAmount: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    PredictionSheet(title = "Stake value", onDismiss = onDismiss, glassPanel = true) {
        // In a Kotlin template a dollar sign not followed by an identifier stays literal, so
        // "$$amount" with amount 25 renders "$25".
        RefText("$$amount", 48f, PredictionPalette.lime, FontWeight.Bold)
        Spacer(Modifier.height(rd(8f)))
        RefText("Choose your stake amount.", 14f, PredictionPalette.muted)
        Spacer(Modifier.height(rd(24f)))
        // A spacer is added only before the second row, so the grid has no gap above it. If amount
        // is not a preset (for example 7), no tile is selected, but the header still shows "$7".
        listOf(listOf(1, 5, 10), listOf(25, 50, 100)).forEachIndexed { index, row ->
            if (index > 0) Spacer(Modifier.height(rd(10f)))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(rd(10f)),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { value ->
                    val selected = value == amount
                    val shape = RoundedCornerShape(rd(16f))
                    Box(
                        Modifier.weight(1f).height(rd(60f))
                            .predictionGlass(shape = shape)
                            .then(
                                if (selected) Modifier.border(
                                    rd(1f),
                                    PredictionPalette.lime,
                                    shape
                                ) else Modifier
                            )
                            .semantics {
                                // The selected flag together with the RadioButton role lets
                                // accessibility services announce the tiles as a single-choice
                                // group and report which value is current.
                                this.selected = selected
                                // The escaped dollar keeps the label literal, so value 10 reads
                                // "Stake value $10".
                                contentDescription = "Stake value \$$value"
                            }
                            .clickable(role = Role.RadioButton) { onAmount(value) },
                        contentAlignment = Alignment.Center
                    ) {
                        RefText(
                            "$$value",
                            22f,
                            if (selected) {
                                PredictionPalette.lime
                            } else {
                                PredictionPalette.white
                            },
                            FontWeight.Medium
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(rd(22f)))
        PredictionSheetButton("Done", onDismiss, glass = true)
    }
}

/**
 * Computes the band edges and the payout estimate for the selected direction, then hands
 * everything to PredictionStakeSheetContent for the body. The close button is hidden and swipe
 * dismissal is on, so this sheet closes by dragging down, tapping the scrim, the system back
 * action or the accessibility dismiss action.
 */
@Composable
fun PredictionStakeSheet(
    price: Double,
    spotPrice: Double,
    band: Double,
    amount: Int,
    sharePrices: PredictionSharePrices,
    remainingSeconds: Int,
    selected: PredictionDirection,
    onSelect: (PredictionDirection) -> Unit,
    priceChanged: Boolean = false,
    onStake: () -> Unit,
    onDismiss: () -> Unit,
    enabled: Boolean = true,
    canAfford: Boolean = true,
    onFund: () -> Unit = {},
    collateralSymbol: String? = null,
    marketSymbol: String = "ETH",
    actionLabel: String? = null,
    statusMessage: String? = null
) {
    // Keyed on price and band so both edges are reformatted only when either input changes; price
    // 3000 with band 5 gives a lower edge from 2995 and an upper edge from 3005.
    val lower = remember(price, band) { predictionMoney(price - band) }
    val upper = remember(price, band) { predictionMoney(price + band) }
    val selectedSharePrice = sharePrices.get(selected)
    // The payout is the stake divided by the selected direction's share price, e.g. amount 10 at
    // share price 0.4 gives 25. The finite-and-positive guard keeps a zero, negative, NaN or
    // infinite price from producing a division result; in that case payout is null.
    val takerPayout = if (
        selectedSharePrice.isFinite() && selectedSharePrice > 0.0
    ) {
        amount.toDouble() / selectedSharePrice
    } else {
        null
    }
    // The safe call keeps potentialProfit null whenever the payout is null; with the example above
    // it is 25 minus 10, so 15.
    val potentialProfit = takerPayout?.minus(amount)
    // The header trailing card shows "10 X" when a collateral symbol X is given and "$10"
    // otherwise, and its value font drops from 24 to 20 when the symbol is appended.
    PredictionSheet(
        title = "Stake",
        onDismiss = onDismiss,
        headerIcon = { PredictionMarketIcon(PredictionDirection.ABOVE) },
        headerTrailing = {
            PredictionMetricCard(
                label = "Stake value",
                value = collateralSymbol?.let { "$amount $it" } ?: "\$$amount",
                valueSize = if (collateralSymbol == null) 24f else 20f,
                minHeight = 70f,
                modifier = Modifier.width(rd(136f))
            )
        },
        showClose = false,
        swipeDismiss = true,
        compact = true
    ) {
        PredictionStakeSheetContent(
            potentialProfit = potentialProfit,
            statusMessage = statusMessage,
            priceChanged = priceChanged,
            canAfford = canAfford,
            actionLabel = actionLabel,
            collateralSymbol = collateralSymbol,
            amount = amount,
            onStake = onStake,
            onFund = onFund,
            enabled = enabled,
            selected = selected,
            price = price,
            band = band,
            marketSymbol = marketSymbol,
            upperPrice = upper,
            lowerPrice = lower,
            onSelect = onSelect
        )
    }
}

/**
 * A static explainer in which only the market symbol varies; the 90-second window and the rule
 * texts are fixed strings.
 */
@Composable
fun PredictionRulesSheet(onDismiss: () -> Unit, marketSymbol: String = "ETH") {
    PredictionSheet(title = "How it works", onDismiss = onDismiss) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(rd(10f)),
            verticalAlignment = Alignment.Top
        ) {
            // Each summary card gets weight 1f, so the two split the row width evenly.
            PredictionRuleSummary("Market window", "90 seconds", Modifier.weight(1f))
            PredictionRuleSummary("Result", "Final $marketSymbol price", Modifier.weight(1f))
        }
        Spacer(Modifier.height(rd(20f)))
        RefText(
            text = "Pick where $marketSymbol will finish",
            size = 19f,
            color = PredictionPalette.white,
            weight = FontWeight.Bold,
            maxLines = 2
        )
        Spacer(Modifier.height(rd(7f)))
        RefText(
            text = "The pool clock runs for everyone. Its starting $marketSymbol price and band stay locked while potential profit changes with $marketSymbol and time left.",
            size = 14f,
            color = PredictionPalette.muted,
            maxLines = 3
        )
        Spacer(Modifier.height(rd(12f)))
        RefText(
            text = "Choose Above, Range or Below. If $marketSymbol finishes in your chosen area, you receive the profit shown when you stake. Otherwise, you lose your stake.",
            size = 14f,
            color = PredictionPalette.muted,
            maxLines = 4
        )
        Spacer(Modifier.height(rd(18f)))
        // One tinted row per direction, each pairing a label, an icon name and a palette color;
        // the middle row takes its label from PredictionDirection.AROUND while the other two use
        // literal text.
        PredictionPositionRule(
            "Above",
            "send",
            PredictionPalette.lime,
            "$marketSymbol finishes above the upper edge of the starting-price band."
        )
        Spacer(Modifier.height(rd(10f)))
        PredictionPositionRule(
            PredictionDirection.AROUND.label,
            "minus",
            PredictionPalette.orange,
            "$marketSymbol finishes inside the highlighted band around its starting price."
        )
        Spacer(Modifier.height(rd(10f)))
        PredictionPositionRule(
            "Below",
            "deposit",
            PredictionPalette.purple,
            "$marketSymbol finishes below the lower edge of the starting-price band."
        )
        Spacer(Modifier.height(rd(20f)))
        RefText(
            text = "The market window is 90 seconds in total. $marketSymbol\u2019s final position decides the result.",
            size = 14f,
            color = PredictionPalette.muted,
            maxLines = 3
        )
        Spacer(Modifier.height(rd(12f)))
        RefText(
            text = "Your potential profit is locked when you stake. Trading out closes that position at its current profit or loss; rejoining gives you a new profit amount.",
            size = 14f,
            color = PredictionPalette.muted,
            maxLines = 4
        )
        Spacer(Modifier.height(rd(22f)))
        PredictionSheetButton("Got it", onDismiss)
    }
}

/**
 * Hosts every sheet in a full-width Dialog with a tappable scrim and a bottom-aligned panel that
 * has a handle, a header row and the caller's content. The compact flag shrinks corners, padding,
 * spacing and title size; glassPanel and useWalletStyle pick the panel look; swipeDismiss adds the
 * drag-to-close gesture and turns off scrolling.
 */
@Composable
fun PredictionSheet(
    title: String,
    onDismiss: () -> Unit,
    headerIcon: (@Composable () -> Unit)? = null,
    headerTrailing: (@Composable () -> Unit)? = null,
    showClose: Boolean = true,
    swipeDismiss: Boolean = false,
    useWalletStyle: Boolean = false,
    glassPanel: Boolean = false,
    compact: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    // rememberUpdatedState keeps the newest onDismiss reachable from the semantics dismiss action
    // and from animatePanelGesture, which may run after recompositions. The State holder itself is
    // passed on so the callback is read when it is invoked, not when the coroutine was launched.
    val latestOnDismiss = rememberUpdatedState(onDismiss)
    val currentOnDismiss by latestOnDismiss
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // The thresholds are converted to pixels because drag deltas and the release velocity from
    // draggable are in pixels and pixels per second.
    val dismissDistance = with(density) { rd(64f).toPx() }
    val flingDistance = with(density) { rd(12f).toPx() }
    val flingVelocity = with(density) { rd(900f).toPx() }
    // The offset and the height are kept as state objects rather than only delegated values so
    // they can be handed to animatePanelGesture, which then works on the same values the gesture
    // reads and writes.
    val dragOffset = remember { mutableFloatStateOf(0f) }
    var dragY by dragOffset
    val measuredHeight = remember { mutableIntStateOf(0) }
    var panelHeight by measuredHeight
    // Holds the coroutine launched when a drag ends, so a new drag can cancel it and the panel can
    // be grabbed while it is still settling.
    var settlingJob by remember { mutableStateOf<Job?>(null) }
    // Positive deltas move the panel down. The clamp keeps it from rising above its resting place
    // at 0 or travelling beyond its own height; coerceAtLeast(1f) keeps the upper bound above the
    // lower one before the first measurement, when panelHeight is 0 and the range becomes 0..1.
    val dragState = rememberDraggableState { delta ->
        dragY = (dragY + delta).coerceIn(0f, panelHeight.toFloat().coerceAtLeast(1f))
    }
    // Turning off the platform default width lets the panel span the full screen, and
    // decorFitsSystemWindows false lets the dialog draw behind the system bars, with insets
    // handled later by statusBarsPadding and navigationBarsPadding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Box(
            Modifier.fillMaxSize().statusBarsPadding(),
            contentAlignment = Alignment.BottomCenter
        ) {
            // The full-size scrim sits behind the panel and dismisses on tap without a ripple,
            // since indication is null; it is lighter at 0.48 alpha for the glass panel than the
            // 0.72 used otherwise.
            Box(
                Modifier.fillMaxSize()
                    .background(
                        PredictionPalette.background.copy(
                            alpha = if (glassPanel) 0.48f else 0.72f
                        )
                    )
                    .semantics { contentDescription = "Dismiss sheet" }
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = Role.Button,
                        onClick = onDismiss
                    )
            )
            // Only the top corners are rounded, because the panel rests on the bottom edge.
            val panelShape = RoundedCornerShape(
                topStart = if (compact) rd(24f) else rd(28f),
                topEnd = if (compact) rd(24f) else rd(28f)
            )
            // The panel is capped at a maximum height. Size tracking and translation come before
            // clip and background, so the whole styled panel slides during a drag. Scrolling is
            // disabled whenever swipeDismiss is on, leaving vertical drags to the dismiss gesture.
            // Navigation bar padding is applied after the background, so the panel color reaches
            // under the bar while the content stays clear of it.
            Column(
                Modifier.fillMaxWidth().heightIn(max = rd(720f))
                    .then(
                        if (swipeDismiss) {
                            // Dragging down moves the panel; releasing far enough, or a fast fling, closes it.
                            Modifier
                                .onSizeChanged { panelHeight = it.height }
                                .graphicsLayer { translationY = dragY }
                                .draggable(
                                    state = dragState,
                                    orientation = Orientation.Vertical,
                                    startDragImmediately =
                                        settlingJob?.isActive == true,
                                    onDragStarted = { settlingJob?.cancel() },
                                    onDragStopped = { velocity ->
                                        val close =
                                            dragY >= dismissDistance ||
                                                dragY >= flingDistance &&
                                                velocity >= flingVelocity
                                        settlingJob = scope.launch {
                                            // Because && binds tighter than ||, the panel closes
                                            // when dragged at least dismissDistance, or at least
                                            // flingDistance with a downward release speed of
                                            // flingVelocity or more. For example, a short 20px
                                            // drag closes only if 20 also reaches flingDistance
                                            // and the fling is fast enough. The decision, the
                                            // shared state holders and the dismiss holder go to
                                            // animatePanelGesture inside the composition scope, so
                                            // the job ends when the sheet leaves composition.
                                            animatePanelGesture(
                                                close,
                                                dragOffset,
                                                measuredHeight,
                                                latestOnDismiss
                                            )
                                        }
                                    }
                                )
                                .semantics {
                                    // Exposes a dismiss action to accessibility services, since
                                    // the drag gesture alone gives them no way to close the sheet;
                                    // returning true reports the action as handled.
                                    dismiss { currentOnDismiss(); true }
                                }
                        } else {
                            // Without swipeDismiss the panel has no gesture or translation, stays
                            // fixed and scrolls normally.
                            Modifier
                        }
                    )
                    .clip(panelShape)
                    .then(
                        if (glassPanel) {
                            // The glass look layers predictionGlass over a 0.68-alpha black fill
                            // instead of the solid panel color and border.
                            Modifier
                                .background(Color.Black.copy(alpha = 0.68f))
                                .predictionGlass(shape = panelShape)
                        } else {
                            Modifier
                                .background(
                                    if (useWalletStyle) {
                                        // useWalletStyle swaps the prediction palette for the
                                        // WalletStyle colors in the panel fill and border, and
                                        // likewise in the title and close button below.
                                        WalletStyle.panel
                                    } else {
                                        PredictionPalette.panel
                                    }
                                )
                                .border(
                                    rd(1f),
                                    if (useWalletStyle) {
                                        WalletStyle.circle
                                    } else {
                                        PredictionPalette.border
                                    },
                                    panelShape
                                )
                        }
                    )
                    .verticalScroll(
                        rememberScrollState(),
                        enabled = !swipeDismiss
                    )
                    .navigationBarsPadding()
                    .padding(
                        start = if (compact) rd(20f) else rd(24f),
                        top = if (compact) rd(10f) else rd(12f),
                        end = if (compact) rd(20f) else rd(24f),
                        bottom = if (compact) rd(18f) else rd(24f)
                    )
            ) {
                // The handle pill is drawn in every mode, including sheets whose swipeDismiss is
                // off.
                Box(
                    Modifier.align(Alignment.CenterHorizontally)
                        .width(rd(38f)).height(rd(4f))
                        .background(
                            PredictionPalette.muted.copy(alpha = 0.45f),
                            CircleShape
                        )
                )
                Spacer(Modifier.height(if (compact) rd(13f) else rd(17f)))
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon and its trailing gap are added only when an icon is supplied, so
                    // the title starts flush otherwise.
                    if (headerIcon != null) {
                        headerIcon()
                        Spacer(Modifier.width(rd(9f)))
                    }
                    // Weight 1f lets the title take the leftover width, pushing the trailing
                    // content and the close button to the end of the row.
                    RefText(
                        title,
                        if (compact) 21f else 23f,
                        if (useWalletStyle) {
                            WalletStyle.cream
                        } else {
                            PredictionPalette.white
                        },
                        FontWeight.Bold,
                        Modifier.weight(1f)
                    )
                    if (headerTrailing != null) headerTrailing()
                    if (showClose) {
                        // The close target is 44 units square. In glass mode it uses
                        // predictionGlass; otherwise it is clipped to a circle before its fill so
                        // the background stays round.
                        Box(
                            Modifier.size(rd(44f))
                                .then(
                                    if (glassPanel) {
                                        Modifier.predictionGlass()
                                    } else {
                                        Modifier
                                            .clip(CircleShape)
                                            .background(
                                                if (useWalletStyle) {
                                                    WalletStyle.circle
                                                } else {
                                                    PredictionPalette.background
                                                }
                                            )
                                    }
                                )
                                .semantics { contentDescription = "Close $title" }
                                .clickable(role = Role.Button, onClick = onDismiss),
                            contentAlignment = Alignment.Center
                        ) {
                            // The "plus" icon rotated 45 degrees is drawn as a cross for the close
                            // action.
                            RefIcon(
                                "plus",
                                21f,
                                if (useWalletStyle) {
                                    WalletStyle.cream
                                } else {
                                    PredictionPalette.white
                                },
                                Modifier.rotate(45f)
                            )
                        }
                    }
                }
                Spacer(Modifier.height(if (compact) rd(16f) else rd(22f)))
                // The caller's content runs in this Column's scope, below the header and its
                // spacer.
                content()
            }
        }
    }
}

/**
 * Full-width action button. In the glass variant only the label color reflects enabled; otherwise
 * the fill also switches from lime or cream to a muted color. When disabled, the click handler is
 * turned off.
 */
@Composable
internal fun PredictionSheetButton(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    useWalletStyle: Boolean = false,
    glass: Boolean = false,
    compact: Boolean = false
) {
    Box(
        Modifier.fillMaxWidth().height(if (compact) rd(48f) else rd(52f))
            .then(
                if (glass) {
                    Modifier.predictionGlass()
                } else {
                    Modifier.clip(CircleShape).background(
                        if (enabled) {
                            if (useWalletStyle) WalletStyle.cream else PredictionPalette.lime
                        } else {
                            if (useWalletStyle) WalletStyle.circle else PredictionPalette.border
                        }
                    )
                }
            )
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        RefText(
            label,
            17f,
            if (glass) {
                if (enabled) PredictionPalette.white else PredictionPalette.muted
            } else {
                if (enabled) {
                    // On an enabled solid fill the label uses a dark color so it stays legible
                    // against the bright lime or cream.
                    if (useWalletStyle) WalletStyle.ink else PredictionPalette.background
                } else {
                    PredictionPalette.muted
                }
            },
            FontWeight.Bold
        )
    }
}

/**
 * Wraps PredictionMetricCard with fixed value size, minimum height and two value lines, so both
 * summary cards in the rules row match.
 */
@Composable
private fun PredictionRuleSummary(label: String, value: String, modifier: Modifier) {
    PredictionMetricCard(
        label = label,
        value = value,
        modifier = modifier,
        valueSize = 15f,
        minHeight = 76f,
        valueMaxLines = 2
    )
}

/**
 * A card tinted entirely from one color: a 0.06-alpha fill, 0.22-alpha border and 0.12-alpha icon
 * circle. The clip comes before the background so the fill follows the rounded corners.
 */
@Composable
private fun PredictionPositionRule(
    label: String,
    icon: String,
    color: Color,
    description: String
) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(rd(16f)))
            .background(color.copy(alpha = 0.06f))
            .border(rd(1f), color.copy(alpha = 0.22f), RoundedCornerShape(rd(16f)))
            .padding(rd(14f)),
        horizontalArrangement = Arrangement.spacedBy(rd(12f)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(rd(36f)).background(color.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center
        ) { RefIcon(icon, 20f, color) }
        // The text column takes weight 1f so long descriptions wrap beside the fixed-size icon
        // instead of pushing it aside; they are capped at three lines.
        Column(Modifier.weight(1f)) {
            RefText(label, 16f, color, FontWeight.Bold)
            Spacer(Modifier.height(rd(3f)))
            RefText(description, 13f, PredictionPalette.muted, maxLines = 3)
        }
    }
}
