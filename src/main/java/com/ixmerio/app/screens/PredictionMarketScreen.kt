/*
 * Renders a live price-prediction market in Compose, where time is cut into 90 s rounds and the
 * round id is floorDiv(nowMillis, 90 000). PredictionMarketScreen picks a BTC or ETH feed session
 * and keeps its snapshot, round, clock, quote history and a working copy of the wallet ledger in
 * state. A collector bound to the lifecycle receives these holders and the ledger commit callback.
 * Each recomposition derives the active round, trade and stake readiness and countdowns from the
 * clock. It then shows either PredictionChart with the position bar, or PredictionBetweenRounds
 * built from observed quotes, plus the stake sheet, amount menu and result sheet. Both charts move
 * an animated price viewport, advance a per-frame playhead that never runs backwards, and draw on
 * Canvas with shared glass, grid and hatching styling.
 */
package com.ixmerio.app.screens

import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.ixmerio.app.ui.rd
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.ixmerio.app.data.PredictionBtcFeed
import com.ixmerio.app.data.PredictionPythFeed
import com.ixmerio.app.data.PythEthQuote
import com.ixmerio.app.ui.RefText
import java.math.BigDecimal
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.ixmerio.app.ui.BrandLogo
import com.ixmerio.app.ui.RefIcon
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.ixmerio.app.R
import com.ixmerio.app.ui.P
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import com.ixmerio.app.data.PythEthSnapshot
import com.ixmerio.app.data.PythEthRoundTerms
import kotlinx.coroutines.isActive
import androidx.compose.foundation.shape.RoundedCornerShape
import kotlin.math.abs
import androidx.compose.ui.unit.dp
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.withTransform
import android.graphics.Paint
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Top-level vals, so every predictionGlass surface shares one Brush. Alpha falls from 0.16 at the
 * top to 0.075 at 45 % height and 0.045 at the bottom.
 */
private val predictionGlassFill = androidx.compose.ui.graphics.Brush.verticalGradient(
    colorStops = arrayOf(
        0f to Color.White.copy(alpha = 0.16f),
        0.45f to Color.White.copy(alpha = 0.075f),
        1f to Color.White.copy(alpha = 0.045f)
    )
)

/**
 * Edge brush for the 1-unit border that predictionGlass draws. It is brighter than the fill, with
 * alpha going from 0.34 to 0.09 top to bottom.
 */
private val predictionGlassEdge = androidx.compose.ui.graphics.Brush.verticalGradient(
    colorStops = arrayOf(
        0f to Color.White.copy(alpha = 0.34f),
        1f to Color.White.copy(alpha = 0.09f)
    )
)

/**
 * Packs low and high into the two lanes of an AnimationVector2D. An Animatable can then tween both
 * bounds of a PredictionChartViewport at once, and both charts use it.
 */
private val PredictionChartViewportConverter =
    TwoWayConverter<PredictionChartViewport, AnimationVector2D>(
        convertToVector = { AnimationVector2D(it.low, it.high) },
        convertFromVector = { PredictionChartViewport(it.v1, it.v2) }
    )

// Frosted glass look: clipped translucent white gradient fill with a lighter gradient edge.
@Composable
fun Modifier.predictionGlass(shape: androidx.compose.ui.graphics.Shape = CircleShape): Modifier =
    clip(shape)
        .background(predictionGlassFill)
        .border(1f.rd(), predictionGlassEdge, shape)

/**
 * The state holders below feed the collector, the layout and the stake and trade-out helpers.
 * Holders remembered with the feedSession key are rebuilt when the market flips. Stake, choice and
 * sheet flags use no key and survive the flip.
 */
@Composable
fun PredictionMarketScreen(
    onBack: () -> Unit,
    onBalance: () -> Unit = {},
    poolProfitLoss: Double = 0.0,
    ledger: PredictionWalletLedger = PredictionWalletLedger.empty(),
    onLedgerChange: (PredictionWalletLedger, PredictionWalletLedger) -> Boolean = { _, _ -> false },
    usdcCollateral: Boolean = false,
    btcMarket: Boolean = false,
) {
    // Intercepts system back while this screen is composed, so back calls onBack instead of the
    // default handling.
    BackHandler(onBack = onBack)

    // Keyed on btcMarket, so switching market swaps the session object. Every holder keyed on
    // feedSession then starts over from the new session's current values.
    val feedSession = remember(btcMarket) {
        if (btcMarket) PredictionBtcFeed.session
        else PredictionPythFeed.session
    }
    val marketSymbol = if (btcMarket) "BTC" else "ETH"
    // Seeded from the session's currentSnapshot, so the first frame has a snapshot before the
    // collector emits anything.
    val snapshot = remember(feedSession) { mutableStateOf(feedSession.currentSnapshot) }
    val round = remember(feedSession) {
        // warmedPredictionRound returns null when there are no terms or the terms belong to
        // another 90 s pool. In that case the screen starts in the between-rounds view.
        mutableStateOf(warmedPredictionRound(snapshot.value, feedSession.currentRoundTerms, btcMarket))
    }
    // Clock used for all slot arithmetic below. It starts at the snapshot's nowMillis; the
    // collector receives the holder, so round changes follow this value and not the device clock.
    val clockMillis = remember(feedSession) { mutableLongStateOf(snapshot.value.nowMillis()) }
    // Local working copy of the ledger. It is remembered without a key, so only the effect on the
    // next lines and the helpers that receive it replace it.
    val workingLedger = remember { mutableStateOf(ledger) }
    // Wrapped in rememberUpdatedState so the long-running collector and the trade helpers call the
    // newest onLedgerChange without restarting the collection.
    val latestLedgerCommit = rememberUpdatedState(onLedgerChange)
    // Each time the caller passes a ledger that is not equal to the previous one, the working copy
    // is overwritten with it.
    LaunchedEffect(ledger) { workingLedger.value = ledger }
    // Default stake of 5 matches the first option of PredictionAmountMenu (5, 20, 50, 100).
    val stake = remember { mutableIntStateOf(5) }
    val choice = remember { mutableStateOf(PredictionDirection.ABOVE) }
    // Sheet key. In this function only the value "stake" opens a sheet, and null closes it.
    val sheet = remember { mutableStateOf<String?>(null) }
    // Shared by openPredictionStakeSheet and confirmPredictionStake, which both receive this
    // holder.
    val stakeSheetRoundId = remember { mutableStateOf<String?>(null) }
    val settledResult = remember { mutableStateOf<PredictionResultData?>(null) }
    val resultVisible = remember { mutableStateOf(false) }
    val priceChanged = remember { mutableStateOf(false) }
    // Quote history for the between-rounds chart. It is keyed on feedSession, so a market switch
    // starts it empty.
    val history = remember(feedSession) { mutableStateOf<List<PythEthQuote>>(emptyList()) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // repeatOnLifecycle(STARTED) runs the collector only while the screen is at least STARTED. It
    // cancels on stop and starts again on the next start. The effect keys restart it for a new
    // owner or a new session.
    LaunchedEffect(lifecycleOwner, feedSession) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Receives the state holders and the save callback rather than values, so it can write
            // snapshot, history, round, clock, ledger, result and sheet state directly.
            collectLatestPredictionPythSession(
                feedSession = feedSession,
                btcMarket = btcMarket,
                currentSnapshot = snapshot,
                quoteHistory = history,
                roundTerms = round,
                clockMillis = clockMillis,
                marketSymbol = marketSymbol,
                workingLedger = workingLedger,
                saveLedger = latestLedgerCommit,
                settledResult = settledResult,
                resultVisible = resultVisible,
                sheet = sheet,
            )
        }
    }
    // Rounds last 90 s; only the round matching the current clock slot is shown.
    val activeRound = round.value?.takeIf { it.roundId == Math.floorDiv(clockMillis.longValue, 90_000L) }
    // Recomputed only when the ledger or the active round id changes. It picks the last CONFIRMED
    // TRADE_OUT history entry whose poolId equals that round id, and is null without an active
    // round.
    val savedTradeOut = remember(workingLedger.value, activeRound?.roundId) {
        val roundId = activeRound?.roundId
        if (roundId == null) null
        else workingLedger.value.history.lastOrNull {
            it.kind == PredictionHistoryKind.TRADE_OUT &&
                it.poolId == roundId &&
                it.status == PredictionHistoryStatus.CONFIRMED
        }
    }
    // Keeps the saved trade-out only while the round is unsettled and the clock is before the
    // round's end. Example: roundId 11111 ends at 11112 × 90 000 = 1 000 080 000 ms.
    val displayedTradeOut = savedTradeOut?.takeIf {
        val roundId = activeRound?.roundId
        activeRound != null &&
            roundId != null &&
            !activeRound.settled &&
            clockMillis.longValue < (roundId + 1L) * 90_000L
    }
    // Trading needs a usable quote and canTradeLiveAt. The band falls back to 4.0 when there is no
    // active round, the same default usableQuote uses.
    val tradeReady = snapshot.value.usableQuote(
        nowMillis = clockMillis.longValue,
        bandUsd = activeRound?.band ?: 4.0,
        btcMarket = btcMarket,
    ) != null &&
        activeRound?.canTradeLiveAt(clockMillis.longValue) == true
    // Staking adds canEnterLiveAt on top of tradeReady, so a round can allow trading out after it
    // stops accepting new entries.
    val stakeReady = tradeReady &&
        activeRound?.canEnterLiveAt(clockMillis.longValue) == true
    // Entry is open during the first 45 s of each round.
    val roundWindowOpen = snapshot.value.hasServerTime &&
        Math.floorMod(clockMillis.longValue, 90_000L) < 45_000L
    // Positive only during the first 2 000 ms of a slot. Example: 500 ms into the slot gives 1 500
    // ms left.
    val bettingClosesIn = 2_000L - Math.floorMod(clockMillis.longValue, 90_000L)
    // Ceiling division to whole seconds: (1 500 + 999) / 1 000 = 2, so the label reads "Stake in
    // 2s". At 2 000 ms or later, or without server time, it is null.
    val bettingCloseSeconds = (((bettingClosesIn.coerceAtLeast(0L) + 999L) / 1_000L).toInt())
        .takeIf { snapshot.value.hasServerTime && bettingClosesIn > 0L }
    // Whole seconds to the next slot, rounded up. Exactly at a slot boundary floorMod is 0, giving
    // (90 000 + 999) / 1 000 = 90. It is null without server time, which the watch panel shows as
    // waiting text.
    val nextRoundSeconds = ((90_000L - Math.floorMod(clockMillis.longValue, 90_000L) + 999L) / 1_000L)
        .toInt()
        .takeIf { snapshot.value.hasServerTime }

    // Vertical stack: header, a chart area weighted to fill the leftover height, an optional
    // status panel, then the controls row.
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The balance comes from the working ledger, so a local ledger change shows here before
        // the parent passes a new ledger.
        PredictionBrandHeader(
            onBack = onBack,
            onBalance = onBalance,
            balance = workingLedger.value.availableQuoteUsd,
            usdcCollateral = usdcCollateral,
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // With an active round, the round chart is drawn with overlays. Otherwise
            // PredictionBetweenRounds draws a chart from raw observed quotes.
            if (activeRound != null) {
                PredictionChart(
                    round = activeRound,
                    snapshot = snapshot.value,
                    marketSymbol = marketSymbol,
                    modifier = Modifier.fillMaxSize()
                )
                // Adds the open position's unrealised P/L to the pool figure. Example: pool 4.0,
                // stake 20, positionValue 23.5 gives 7.5. A missing positionValue falls back to
                // the stake, adding 0.
                PredictionQuoteHeader(
                    round = activeRound,
                    poolProfitLoss = poolProfitLoss + if (activeRound.active) {
                        (activeRound.positionValue ?: activeRound.stake.toDouble()) - activeRound.stake
                    } else 0.0,
                    btcMarket = btcMarket,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(horizontal = rd(14f), vertical = rd(8f))
                )
                // The banner shows while a position is open, or while a confirmed trade-out for
                // this unsettled round is on screen.
                if (activeRound.active || displayedTradeOut != null) {
                    // closedValue is passed only once the position is no longer active, which
                    // switches the banner to its "Position closed" text. The larger BTC top
                    // padding clears the extra opening-price row that PredictionQuoteHeader adds
                    // on that market.
                    PredictionRoundBanner(
                        round = activeRound,
                        marketSymbol = marketSymbol,
                        closedValue = displayedTradeOut
                            ?.takeIf { !activeRound.active }
                            ?.amountUsd
                            ?.toDouble(),
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(start = rd(14f), top = rd(if (btcMarket) 85f else 65f), end = rd(14f))
                    )
                }
            } else {
                PredictionBetweenRounds(
                    snapshot = snapshot.value,
                    nowMillis = clockMillis.longValue,
                    liveHistory = history.value,
                    marketSymbol = marketSymbol,
                    btcMarket = btcMarket,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }

        // Picks one status panel in order: the position bar for an open or traded-out position;
        // watch-only outside the 45 s entry window; a previous-result row. It shows nothing when
        // none apply.
        if (activeRound != null && (activeRound.active || displayedTradeOut != null)) {
            // Trade-out is gated by tradeReady alone, not stakeReady, so selling stays possible
            // after entry closes. The helper gets the live holders so it can update the ledger and
            // the round.
            PredictionPositionBar(
                round = activeRound,
                tradeOutValue = displayedTradeOut?.amountUsd,
                tradeOutPnl = displayedTradeOut?.realizedPnlUsd,
                marketSymbol = marketSymbol,
                enabled = tradeReady,
                onSell = {
                    tradeOutPredictionPosition(
                        activeRound,
                        btcMarket,
                        snapshot,
                        workingLedger,
                        latestLedgerCommit,
                        round,
                    )
                },
            )
        } else if (!roundWindowOpen && snapshot.value.hasServerTime) {
            // onViewResult is null without a settled result, which hides the panel's "View result"
            // button.
            PredictionWatchPanel(
                remainingSeconds = nextRoundSeconds,
                onViewResult = settledResult.value?.let { { resultVisible.value = true } },
            )
        } else if (settledResult.value != null) {
            // Shown only inside the entry window, when there is a settled result and no position
            // to show.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = rd(16f), vertical = rd(8f)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                RefText(
                    text = "Previous round result",
                    size = 14f,
                    color = PredictionPalette.white,
                    modifier = Modifier.weight(1f)
                )
                Box(
                    modifier = Modifier
                        .height(rd(42f))
                        .predictionGlass()
                        .clickable(role = Role.Button) { resultVisible.value = true }
                        .padding(horizontal = rd(13f)),
                    contentAlignment = Alignment.Center
                ) {
                    RefText(
                        text = "View result",
                        size = 12f,
                        color = PredictionPalette.white,
                        weight = FontWeight.Medium
                    )
                }
            }
        }

        // stakeEnabled needs stakeReady and the round's canStake flag. The label prefers the 2 s
        // countdown, then "Stake closed" when a round exists outside the window, else "Stake".
        PredictionControls(
            stake = stake.intValue,
            onAmount = { stake.intValue = it },
            onStake = {
                openPredictionStakeSheet(
                    activeRound,
                    btcMarket,
                    snapshot,
                    resultVisible,
                    round,
                    stakeSheetRoundId,
                    priceChanged,
                    sheet,
                )
            },
            stakeEnabled = stakeReady && activeRound?.canStake == true,
            stakeLabel = bettingCloseSeconds?.let { "Stake in ${it}s" }
                ?: when {
                    activeRound != null && !roundWindowOpen -> "Stake closed"
                    else -> "Stake"
                }
        )
    }

    // Needs both the "stake" key and an active round. If the round goes away the sheet disappears,
    // but the key stays "stake" until dismissed or changed.
    if (sheet.value == "stake" && activeRound != null) {
        // The sheet shows the round's anchor, spot price, band, share prices and seconds left, and
        // it confirms through confirmPredictionStake with the same holders the screen owns.
        PredictionStakeSheet(
            price = activeRound.anchor,
            spotPrice = activeRound.price,
            band = activeRound.band,
            amount = stake.intValue,
            sharePrices = activeRound.sharePrices,
            remainingSeconds = activeRound.remaining,
            selected = choice.value,
            onSelect = {
                choice.value = it
                priceChanged.value = false
            },
            priceChanged = priceChanged.value,
            onStake = {
                confirmPredictionStake(
                    activeRound,
                    btcMarket,
                    snapshot,
                    stakeSheetRoundId,
                    choice,
                    priceChanged,
                    workingLedger,
                    stake,
                    latestLedgerCommit,
                    round,
                    sheet,
                )
            },
            onDismiss = { sheet.value = null },
            enabled = stakeReady && activeRound.canStake,
            canAfford = workingLedger.value.availableQuoteUsd >=
                BigDecimal.valueOf(stake.intValue.toLong()),
            onFund = {
                sheet.value = null
                onBalance()
            },
            collateralSymbol = if (usdcCollateral) "USDC" else null,
            marketSymbol = marketSymbol,
        )
    }

    // Shown only when a settled result exists and resultVisible is true. Next round also clears
    // the sheet key, so no stake sheet reopens behind it.
    settledResult.value?.takeIf { resultVisible.value }?.let { result ->
        PredictionResultSheet(
            result = result,
            onDismiss = { resultVisible.value = false },
            onNextRound = {
                resultVisible.value = false
                sheet.value = null
            }
        )
    }
}

// Brand header bar with its back button, logo, title and balance pill.
@Composable
private fun PredictionBrandHeader(
    onBack: () -> Unit,
    onBalance: () -> Unit,
    balance: BigDecimal,
    usdcCollateral: Boolean
) {
    // Rounds to 2 places HALF_UP, then formats with US grouping. Example: 1234.565 becomes
    // "1,234.57". It is remembered per balance value to avoid rebuilding the DecimalFormat.
    val balanceLabel = remember(balance) { DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US)).format(balance.setScale(2, RoundingMode.HALF_UP)) }
    // "$$balanceLabel" is a literal dollar sign followed by the template, so the result is
    // "$12.50", or "12.50 USDC" with USDC collateral.
    val displayBalance = if (usdcCollateral) "$balanceLabel USDC" else "$$balanceLabel"
    Row(
        modifier = Modifier.fillMaxWidth().height(rd(48f)).padding(horizontal = rd(16f)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Back button. Its semantics description gives screen readers a label, since the icon has
        // none.
        Box(
            modifier = Modifier
                .size(rd(44f))
                .predictionGlass()
                .clickable(role = Role.Button, onClick = onBack)
                .semantics { contentDescription = "Back to stocks" },
            contentAlignment = Alignment.Center
        ) {
            RefIcon("back", 23f, PredictionPalette.white)
        }
        Spacer(Modifier.width(rd(5f)))
        BrandLogo(Modifier.size(rd(25f)))
        Spacer(Modifier.width(rd(8f)))
        RefText("ACME", 16f, PredictionPalette.white, FontWeight.Bold)
        Spacer(Modifier.weight(1f))
        // Balance pill. It opens onBalance, and its description repeats the visible text.
        Row(
            modifier = Modifier
                .height(rd(42f))
                .predictionGlass()
                .clickable(role = Role.Button, onClick = onBalance)
                .semantics { contentDescription = "Balance $displayBalance" }
                .padding(horizontal = rd(12f)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PredictionBanknoteIcon()
            Spacer(Modifier.width(rd(7f)))
            RefText("Balance $displayBalance", 13f, PredictionPalette.white, FontWeight.Medium)
        }
    }
}

// Quote header of a prediction round: the price, the pool profit and loss, the countdown ring
// and, on the BTC market, the opening round price.
@Composable
private fun PredictionQuoteHeader(
    round: PredictionPreviewRound,
    poolProfitLoss: Double,
    btcMarket: Boolean,
    modifier: Modifier
) {
    // Top row: token and price pill with a P/L chip, flexible space, countdown pill. On BTC, an
    // opening-price row follows after 2 s.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Row(
                modifier = Modifier
                    .height(rd(42f))
                    .predictionGlass()
                    .padding(end = rd(5f)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                if (btcMarket) {
                    Image(
                        painter = painterResource(R.drawable.token_btc_official),
                        contentDescription = "Bitcoin",
                        modifier = Modifier.padding(start = rd(4f)).size(rd(34f)).clip(CircleShape),
                        contentScale = ContentScale.Fit
                    )
                    Spacer(Modifier.width(rd(8f)))
                } else {
                    Box(
                        modifier = Modifier.padding(start = rd(6f)).size(rd(30f)).clip(CircleShape).background(Color(0xFFF8F8F4)),
                        contentAlignment = Alignment.Center
                    ) {
                        Image(
                            painter = painterResource(R.drawable.token_eth_official),
                            contentDescription = "Ethereum",
                            modifier = Modifier.size(rd(22f)),
                            contentScale = ContentScale.Fit
                        )
                    }
                    Spacer(Modifier.width(rd(7f)))
                }
                // White before the round starts or when price equals the anchor. Above the anchor
                // it is lime and below it red; the exact palette entry depends on the market.
                RefText(
                    predictionMoney(round.price),
                    15f,
                    if (!round.started || round.price == round.anchor) PredictionPalette.white else if (round.price > round.anchor) (if (btcMarket) PredictionPalette.lime else P.lime) else (if (btcMarket) PredictionPalette.red else P.pink),
                    FontWeight.Medium
                )
                Spacer(Modifier.width(rd(9f)))
                // NaN or infinite pool P/L is shown as zero rather than formatted.
                val profitLossValue = poolProfitLoss.takeIf { it.isFinite() } ?: 0.0
                // Values within ±0.005 count as flat, so 0.004 shows white predictionMoney(0.0).
                // Losses use the U+2212 minus sign before the absolute amount.
                val profitLossColor = when {
                    profitLossValue > 0.005 -> PredictionPalette.lime
                    profitLossValue < -0.005 -> PredictionPalette.red
                    else -> PredictionPalette.white
                }
                val profitLossText = when {
                    profitLossValue > 0.005 -> "+${predictionMoney(profitLossValue)}"
                    profitLossValue < -0.005 -> "\u2212${predictionMoney(-profitLossValue)}"
                    else -> predictionMoney(0.0)
                }
                Row(
                    modifier = Modifier
                        .height(rd(32f))
                        .predictionGlass()
                        .padding(horizontal = rd(9f)),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    RefText("P/L", 11f, PredictionPalette.muted, FontWeight.Medium)
                    Spacer(Modifier.width(rd(5f)))
                    RefText(
                        profitLossText,
                        13f,
                        profitLossColor,
                        FontWeight.Medium
                    )
                }
            }
            Spacer(Modifier.weight(1f))
            // Turns red only in the last 15 s of a running round.
            val timerColor = if (round.running && round.remaining <= 15) PredictionPalette.red else PredictionPalette.lime
            Row(modifier = Modifier.height(rd(42f)).predictionGlass().padding(horizontal = rd(10f)), verticalAlignment = Alignment.CenterVertically) {
                Canvas(modifier = Modifier.size(rd(23f))) {
                    val stroke = size.minDimension * 0.07f
                    drawCircle(timerColor.copy(alpha = 0.15f), radius = (size.minDimension - stroke) / 2f, style = Stroke(stroke))
                    // Sweep grows with seconds left, clockwise from 12 o'clock. Example: 45 s
                    // gives 45 × 360 / 90 = 180°. The arc is inset by half the stroke so it stays
                    // inside the canvas.
                    drawArc(timerColor, -90f, round.remaining * 360f / 90f, false, Offset(stroke / 2f, stroke / 2f), Size(size.width - stroke, size.height - stroke), style = Stroke(stroke, cap = StrokeCap.Round))
                    drawCircle(timerColor, size.minDimension * 0.12f)
                }
                Spacer(Modifier.width(rd(7f)))
                RefText("${round.remaining}s", 14f, PredictionPalette.white, FontWeight.Medium)
            }
        }
        // The BTC opening price appears once 2 000 ms of the round have elapsed, the same span as
        // the stake countdown.
        if (btcMarket && round.elapsedMillis >= 2000L) {
            Spacer(Modifier.height(rd(4f)))
            Row(
                modifier = Modifier
                    .height(rd(22f))
                    .predictionGlass()
                    .padding(horizontal = rd(9f)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                RefText("Opening Round Price", 10f, PredictionPalette.muted, FontWeight.Medium)
                Spacer(Modifier.width(rd(6f)))
                RefText(
                    predictionMoney(round.anchor),
                    11f,
                    PredictionPalette.white,
                    FontWeight.Medium
                )
            }
        }
    }
}

/**
 * Live price chart of the current round with the price pill and the round countdown.
 */
@Composable
private fun PredictionBetweenRounds(
    snapshot: PythEthSnapshot,
    nowMillis: Long,
    liveHistory: List<PythEthQuote>,
    marketSymbol: String,
    btcMarket: Boolean,
    modifier: Modifier
) {
    // The header pill shows the fresh quote, or an em dash when freshQuote returns null.
    val quote = snapshot.freshQuote(nowMillis)
    val roundLength = 90_000L
    // Slot start and offset. Example: now 1 000 050 000 gives floorDiv 11 111, start 999 990 000,
    // elapsed 60 000, and remaining (30 000 + 999) / 1 000 = 30.
    val roundStart = Math.floorDiv(nowMillis, roundLength) * roundLength
    val elapsed = Math.floorMod(nowMillis, roundLength)
    // Whole seconds left in the round, rounded up; unknown without server time.
    val remaining = if (snapshot.hasServerTime) {
        ((roundLength - elapsed + 999L) / 1000L).toInt()
    } else {
        null
    }
    // publishTime is compared after × 1000, so it is treated as seconds. Only quotes published
    // between the slot start and now are kept.
    val oracleHistory = liveHistory
        .filter { quote -> quote.publishTime * 1000L in roundStart..nowMillis }
    // Appends the fresh quote only if it falls in this slot and its publishTime differs from the
    // last history entry, so the same quote is never drawn twice.
    val samples = if (
        quote != null &&
        quote.publishTime * 1000L in roundStart..nowMillis &&
        oracleHistory.lastOrNull()?.publishTime != quote.publishTime
    ) {
        oracleHistory + quote
    } else {
        oracleHistory
    }
    // Time of the first sample this round, or the slot start when there are none. The playhead and
    // the x mapping measure from here.
    val preRoundEnd = samples.firstOrNull()?.publishTime?.times(1000L) ?: roundStart
    // Centres on the sample midpoint with 1.5× the largest of the spread, 1.5 and 0.02 % of the
    // max. Example: 3000..3002 gives range 3, so 2999.5..3002.5. With no samples it is 0..1.
    val targetViewport = if (samples.isNotEmpty()) {
        val min = samples.minOf { it.priceUsd.toDouble() }
        val max = samples.maxOf { it.priceUsd.toDouble() }
        val centeredRange = maxOf(max - min, 1.5, max * 0.0002) * 1.5
        val center = (min + max) / 2.0
        PredictionChartViewport(
            low = (center - centeredRange / 2.0).toFloat(),
            high = (center + centeredRange / 2.0).toFloat()
        )
    } else {
        PredictionChartViewport(0f, 1f)
    }
    // Recreated at the target, so it jumps, on a new slot, a new first sample, or when samples
    // first appear. Otherwise the effect below tweens it.
    val viewport = remember(roundStart, preRoundEnd, samples.isNotEmpty()) {
        Animatable(targetViewport, PredictionChartViewportConverter)
    }
    // Each new target restarts the effect, which cancels the running tween and animates linearly
    // for 750 ms from the current position.
    LaunchedEffect(roundStart, preRoundEnd, targetViewport) {
        viewport.animateTo(targetViewport, tween(750, easing = LinearEasing))
    }
    // Delegated updated state lets the frame loop read the newest snapshot without being restarted
    // by each new one.
    val latestSnapshot by rememberUpdatedState(snapshot)
    // Seconds of play since the first sample, seeded from the current clock so a recomposition
    // mid-round does not restart from zero.
    val smoothElapsed = remember(roundStart, preRoundEnd) {
        mutableFloatStateOf(((nowMillis - preRoundEnd) / 1_000f).coerceAtLeast(0f))
    }
    // Ticks once per frame until the round end. Example: the first sample 10 s after the slot
    // start gives maxElapsedSeconds 80. coerceAtLeast(1f) keeps the limit positive.
    LaunchedEffect(roundStart, preRoundEnd) {
        val maxElapsedSeconds = ((roundStart + roundLength - preRoundEnd) / 1_000f).coerceAtLeast(1f)
        while (isActive) {
            withFrameNanos {}
            val target = ((latestSnapshot.nowMillis() - preRoundEnd) / 1_000f)
                .coerceIn(0f, maxElapsedSeconds)
            // Only moves forward, so a snapshot clock stepping back never rewinds the line.
            if (target > smoothElapsed.floatValue) {
                smoothElapsed.floatValue = target
            }
            if (target >= maxElapsedSeconds) break
        }
    }
    // Trend is the last sample minus the first, tweened over 750 ms. Its sign picks the line
    // colour: lime up, red down, yellow flat.
    val startPrice = samples.firstOrNull()?.priceUsd?.toDouble() ?: 0.0
    val targetTrendDelta = samples.lastOrNull()?.priceUsd?.toDouble()?.minus(startPrice)?.toFloat() ?: 0f
    val trendDelta = remember(roundStart, preRoundEnd) { Animatable(targetTrendDelta) }
    LaunchedEffect(roundStart, preRoundEnd, samples.lastOrNull()?.publishTime, targetTrendDelta) {
        trendDelta.animateTo(targetTrendDelta, tween(750, easing = LinearEasing))
    }
    val density = LocalDensity.current
    // Pixel size of rd(1f). Text size, dash lengths, stroke widths and hatch spacing all multiply
    // this unit.
    val axisTextSize = with(density) { rd(1f).toPx() }

    val axisContext = LocalContext.current
    // Native Paint for axis text, rebuilt only when context or unit changes. RIGHT alignment makes
    // the x passed to drawText the label's right edge.
    val axisPaint = remember(axisContext, axisTextSize) {
        android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = PredictionPalette.white.copy(alpha = 0.75f).toArgb()
            textSize = 10f * axisTextSize
            textAlign = android.graphics.Paint.Align.RIGHT
            typeface = axisContext.resources.getFont(R.font.roboto)
        }
    }
    // US symbols keep the axis labels in "1,234.56" form whatever the device locale.
    val priceAxisFormatter = remember {
        DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US))
    }
    // Dashes 3 units on, 4 units off, for the pre-round guide line.
    val chartDashPhases = remember(axisTextSize) {
        PathEffect.dashPathEffect(floatArrayOf(3f * axisTextSize, 4f * axisTextSize))
    }
    // Three layers: the cached backdrop, the price canvas, and the header row aligned to the top.
    Box(modifier) {
        Box(
            Modifier
                .fillMaxSize()
                .drawWithCache {
                    // Diagonal hatching from the middle divider, plus the horizontal guides and the divider.
                    val hatchStart = size.width * 0.5f
                    val hatching = Path()
                    // Starts one chart height left of the divider. Each line rises 45° from (x,
                    // height) to (x + height, 0), so the first one meets the divider at the top
                    // and the clip fills the right half completely.
                    var hatchX = hatchStart - size.height
                    while (hatchX < size.width) {
                        hatching.moveTo(hatchX, size.height)
                        hatching.lineTo(size.height + hatchX, 0f)
                        hatchX += 15f * axisTextSize
                    }
                    val grid = Path()
                    for (i in 0 until 4) {
                        // Four guides at 23 %, about 45 %, about 68 % and 90 % of the height; the
                        // axis labels use the same fractions.
                        val lineY = size.height * (i * 0.67f / 3 + 0.23f)
                        grid.moveTo(0f, lineY)
                        grid.lineTo(size.width, lineY)
                    }
                    grid.moveTo(hatchStart, 0f)
                    grid.lineTo(hatchStart, size.height)
                    onDrawBehind {
                        clipRect(left = hatchStart) {
                            drawPath(
                                hatching,
                                PredictionPalette.white.copy(alpha = 0.05f),
                                style = Stroke(axisTextSize)
                            )
                        }
                        drawPath(
                            grid,
                            PredictionPalette.white.copy(alpha = 0.08f),
                            style = Stroke(axisTextSize)
                        )
                    }
                }
        )
        Canvas(
            Modifier
                .fillMaxSize()
                .semantics { contentDescription = "$marketSymbol live price chart from observed quotes" }
        ) {
            // Layout: the divider sits at half width, and the right half spans the 90 s round.
            val chartHeight = size.height
            val width = size.width
            val preRoundX = width * 0.5f
            // Floor on the range avoids dividing by zero in y when the viewport collapses.
            val range = (viewport.value.high - viewport.value.low).coerceAtLeast(0.000001f)
            val roundSeconds = roundLength / 1_000f
            // Example: width 1 000 px gives 500 / 90 ≈ 5.56 px per second right of the divider.
            val pxPerSecond = (width - preRoundX) / roundSeconds
            // Example for the ahead-of-playhead branch: a point 70 s after the slot start leaves
            // 20 s, so it is placed 70 s right of the divider.
            fun x(ms: Long): Float {
                val playedElapsed = smoothElapsed.floatValue
                val observedElapsed = (ms - preRoundEnd) / 1_000f
                // Points up to the first observation sit at the divider; later ones follow the
                // smoothed playhead, or the round clock once they are ahead of it.
                val elapsedSeconds = when {
                    ms <= preRoundEnd -> {
                        ((ms - roundStart) / 1_000f).coerceAtMost(0f)
                    }
                    observedElapsed <= playedElapsed -> observedElapsed
                    else -> {
                        val futureRemaining = ((roundStart + roundLength - ms) / 1_000f)
                            .coerceAtLeast(0f)
                        roundSeconds - futureRemaining
                    }
                }
                return preRoundX + (elapsedSeconds * pxPerSecond)
            }
            // Maps high to y 0 and low to the canvas bottom. Example: high 3002.5, range 3, price
            // 3001 lands at half height.
            fun y(price: Float) = (viewport.value.high - price) / range * chartHeight

            // Labels sit 3 units above each guide, with the right edge 4 units from the canvas
            // edge. Values step down from high by a third of the range each.
            for (i in 0..3) {
                val py = chartHeight * (0.23f + i * (0.67f / 3f))
                val value = viewport.value.high - i * (range / 3f)
                drawContext.canvas.nativeCanvas.drawText(
                    priceAxisFormatter.format(value),
                    width - 4f * axisTextSize,
                    py - 3f * axisTextSize,
                    axisPaint
                )
            }

            val visibleSamples = samples
            // When the first sample came after the slot start, a dashed line at its price runs
            // from the left edge to the divider.
            if (preRoundEnd > roundStart && visibleSamples.isNotEmpty()) {
                val firstPreY = y(visibleSamples.first().priceUsd.toFloat())
                drawLine(
                    PredictionPalette.white.copy(alpha = 0.52f),
                    Offset(0f, firstPreY),
                    Offset(preRoundX, firstPreY),
                    strokeWidth = 1.4f * axisTextSize,
                    pathEffect = chartDashPhases
                )
            }
            // A path needs two samples; with fewer, only the axis labels are drawn.
            if (visibleSamples.size >= 2) {
                val smooth = Path()
                visibleSamples.forEachIndexed { index, sample ->
                    val px = x(sample.publishTime * 1000L)
                    val py = y(sample.priceUsd.toFloat())
                    if (index == 0) {
                        smooth.moveTo(px, py)
                    } else {
                        val previousSample = visibleSamples[index - 1]
                        val previousX = x(previousSample.publishTime * 1000L)
                        val previousY = y(previousSample.priceUsd.toFloat())
                        // Both control points sit at the mid x, keeping the previous and current
                        // y. Each segment is an S-curve with flat tangents at the samples, so the
                        // line never overshoots a sample's price.
                        val controlX = (previousX + px) / 2f
                        smooth.cubicTo(controlX, previousY, controlX, py, px, py)
                    }
                }
                // This local shadows the canvas width and holds the animated trend delta, not a
                // size.
                val width = trendDelta.value
                val chartColor = when {
                    width > 0f -> PredictionPalette.lime
                    width < 0f -> PredictionPalette.red
                    else -> PredictionPalette.yellow
                }
                drawPath(
                    smooth,
                    chartColor,
                    style = Stroke(2.35f * axisTextSize, cap = StrokeCap.Round)
                )
                val latest = visibleSamples.last()
                // Coerced to the divider or right, so the head dot is never drawn in the pre-round
                // half.
                val headX = x(latest.publishTime * 1000L)
                    .coerceAtLeast(preRoundX)
                val headY = y(latest.priceUsd.toFloat())
                // Wide faint halo, solid dot, then a black centre, which leaves a coloured ring
                // around the head.
                drawCircle(chartColor.copy(alpha = 0.18f), 11f * axisTextSize, Offset(headX, headY))
                drawCircle(chartColor, 5f * axisTextSize, Offset(headX, headY))
                drawCircle(PredictionPalette.black, 3.2f * axisTextSize, Offset(headX, headY))
            }
        }

        // Header row with the token pill and fresh price on the left and the slot countdown on the
        // right.
        Row(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(horizontal = rd(14f), vertical = rd(8f)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                Modifier
                    .height(rd(42f))
                    .predictionGlass()
                    .padding(end = rd(5f)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (btcMarket) {
                    Image(
                        painter = painterResource(R.drawable.token_btc_official),
                        contentDescription = "Bitcoin",
                        modifier = Modifier
                            .padding(start = rd(4f))
                            .size(rd(34f))
                            .clip(CircleShape),
                        contentScale = ContentScale.Fit
                    )
                    Spacer(Modifier.width(rd(8f)))
                } else {
                    Box(
                        Modifier
                            .padding(start = rd(6f))
                            .size(rd(30f))
                            .clip(CircleShape)
                            .background(Color(0xFFF8F8F4)),
                        contentAlignment = Alignment.Center
                    ) {
                        Image(
                            painter = painterResource(R.drawable.token_eth_official),
                            contentDescription = "Ethereum",
                            modifier = Modifier.size(rd(22f)),
                            contentScale = ContentScale.Fit
                        )
                    }
                    Spacer(Modifier.width(rd(7f)))
                }
                RefText(
                    quote?.priceUsd?.toDouble()?.let { predictionMoney(it) } ?: "\u2014",
                    15f,
                    color = if (btcMarket) Color(0xFFF7931A) else PredictionPalette.white,
                    weight = FontWeight.Medium
                )
            }
            Spacer(Modifier.weight(1f))
            // Muted without server time, red in the last 15 s, lime otherwise.
            val timerAccent = when {
                remaining == null -> PredictionPalette.muted
                remaining <= 15 -> PredictionPalette.red
                else -> PredictionPalette.lime
            }
            Row(
                Modifier
                    .height(rd(42f))
                    .predictionGlass()
                    .padding(horizontal = rd(10f)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Canvas(Modifier.size(rd(23f))) {
                    val stroke = size.minDimension * 0.07f
                    drawCircle(
                        timerAccent.copy(alpha = 0.15f),
                        radius = (size.minDimension - stroke) / 2f,
                        style = Stroke(stroke)
                    )
                    // The arc is skipped when the remaining time is unknown, leaving only the
                    // faint ring and centre dot.
                    if (remaining != null) drawArc(
                        timerAccent,
                        -90f,
                        remaining * 360f / 90,
                        false,
                        Offset(stroke / 2f, stroke / 2f),
                        Size(size.width - stroke, size.height - stroke),
                        style = Stroke(stroke, cap = StrokeCap.Round)
                    )
                    drawCircle(timerAccent, size.minDimension * 0.12f)
                }
                Spacer(Modifier.width(rd(7f)))
                RefText(
                    remaining?.let { "${it}s" } ?: "\u2014",
                    14f,
                    color = PredictionPalette.white,
                    weight = FontWeight.Medium
                )
            }
        }
    }
}

// Banner for a prediction round: glass panel with a lock glyph while the position is open
// and a check once it is closed or the round is settled, plus the round's status text.
@Composable
private fun PredictionRoundBanner(round: PredictionPreviewRound, marketSymbol: String, closedValue: Double?, modifier: Modifier = Modifier) = Row(
    modifier.fillMaxWidth().predictionGlass(RoundedCornerShape(20f.rd())).padding(horizontal = 13f.rd(), vertical = 12f.rd()), verticalAlignment = Alignment.CenterVertically
) {
    // A check shows once the position is closed or the round is settled; while the position is
    // open a lock glyph shows.
    Box(Modifier.size(29f.rd()).predictionGlass(), contentAlignment = Alignment.Center) { if (closedValue != null || round.settled) RefIcon("check", 15f, PredictionPalette.muted) else PredictionGlyph("lock", 15f, PredictionPalette.muted) }
    Spacer(Modifier.width(11f.rd()))
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Settled wins over closed, which wins over open.
        RefText(if (round.settled) "Round complete" else if (closedValue != null) "Position closed" else "Position open", 13f, PredictionPalette.white, FontWeight.Medium)
        Spacer(Modifier.height(3f.rd()))
        // An AROUND outcome reads "inside"; other outcomes use their label lowercased. A closed
        // position shows the trade-out value and seconds left.
        val sub = when { round.settled -> "$marketSymbol finished ${if (round.outcome == PredictionDirection.AROUND) "inside" else round.outcome.label.lowercase()} the starting-price band."; closedValue != null -> "Traded out at ${predictionMoney(closedValue)} · ${round.remaining}s left"; else -> "${round.remaining}s left" }
        RefText(sub, 10f, PredictionPalette.muted, maxLines = 2)
    }
}

/**
 * Two modes: an active position shows its entry, stake, live profit and a Trade out button;
 * otherwise it shows the saved trade-out value and realised P/L.
 */
@Composable
private fun PredictionPositionBar(
    round: PredictionPreviewRound,
    tradeOutValue: BigDecimal? = null,
    tradeOutPnl: BigDecimal? = null,
    marketSymbol: String = "ETH",
    enabled: Boolean = true,
    onSell: () -> Unit
) {
    // A null positionValue falls back to the stake, so profit reads as zero.
    val stake = round.stake.toDouble()
    val value = round.positionValue ?: stake
    val pnl = value - stake
    // Only a loss beyond half a cent is pink; flat and positive values are lime.
    val pnlColor = if (pnl < -0.005) P.pink else PredictionPalette.lime
    val pnlLabel = when {
        pnl > 0.005 -> "+${predictionMoney(pnl)}"
        pnl < -0.005 -> "−${predictionMoney(-pnl)}"
        else -> predictionMoney(0.0)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = rd(14f), vertical = rd(8f))
            .predictionGlass(RoundedCornerShape(rd(18f)))
            .padding(horizontal = rd(14f), vertical = rd(12f))
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                RefText(if (round.active) "Prediction Placed: ${round.direction?.label.orEmpty()}" else "Position traded out", 14f, PredictionPalette.white, FontWeight.Bold, maxLines = 1)
                Spacer(Modifier.height(rd(5f)))
                RefText(if (round.active) "Entry $marketSymbol ${predictionMoney(round.entryPrice?.toDouble() ?: round.anchor)} · Stake ${predictionMoney(stake)}" else "${round.remaining}s left in this round", 11f, PredictionPalette.muted, maxLines = 1)
            }
            Spacer(Modifier.width(rd(10f)))
            // The card shows live profit while active; otherwise the trade-out amount, with 0.0
            // when none was passed.
            PredictionMetricCard(if (round.active) "Profit" else "Trade out value", if (round.active) pnlLabel else predictionMoney(tradeOutValue?.toDouble() ?: 0.0), Modifier.width(rd(139f)), if (round.active) pnlColor else PredictionPalette.white, 18f, 61f)
        }
        Spacer(Modifier.height(rd(11f)))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The realised P/L sign is "+" for zero, positive or missing values and U+2212
            // otherwise, followed by the absolute amount.
            RefText(if (round.active) "Pool start ${predictionMoney(round.anchor)}" else "P/L ${if ((tradeOutPnl?.toDouble() ?: 0.0) >= 0.0) "+" else "−"}${predictionMoney(abs(tradeOutPnl?.toDouble() ?: 0.0))}", 11f, PredictionPalette.muted, modifier = Modifier.weight(1f), maxLines = 1)
            // The Trade out button exists only for an active position, and the enabled flag
            // disables its click without hiding it.
            if (round.active) {
                Box(
                    modifier = Modifier
                        .height(rd(40f))
                        .predictionGlass()
                        .clickable(enabled = enabled, role = Role.Button, onClick = onSell)
                        .padding(horizontal = rd(16f)),
                    contentAlignment = Alignment.Center
                ) { RefText("Trade out", 13f, PredictionPalette.white, FontWeight.Medium) }
            }
        }
    }
}

@Composable
private fun PredictionControls(
    stake: Int,
    onAmount: (Int) -> Unit,
    onStake: () -> Unit,
    stakeEnabled: Boolean = true,
    stakeLabel: String = "Stake"
) {
    // Open flag for the amount popup, local to this row.
    val amountMenuOpen = remember { mutableStateOf(false) }
    // Close the amount menu whenever staking becomes unavailable.
    LaunchedEffect(stakeEnabled) { if (!stakeEnabled) amountMenuOpen.value = false }
    Row(
        Modifier
            .fillMaxWidth()
            .height(rd(50f))
            .padding(horizontal = rd(14f), vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Passing onClick = null leaves out the clickable modifier, so this pill only displays the
        // rules label and icon.
        PredictionControlPill(
            label = "Rules",
            accessibility = "Prediction rules",
            onClick = null,
            icon = { PredictionInfoIcon(15f) }
        )

        Spacer(Modifier.weight(1f))

        // The accessibility text lists the three choices when enabled; when disabled it repeats
        // the label, such as "Stake closed".
        PredictionControlPill(
            label = stakeLabel,
            accessibility = if (stakeEnabled) "Stake on Above, Range or Below" else stakeLabel,
            onClick = onStake,
            dropdown = true,
            enabled = stakeEnabled,
            icon = {
                PredictionGlyph("flame", 17f, if (stakeEnabled) PredictionPalette.lime else PredictionPalette.muted)
            }
        )

        Spacer(Modifier.width(rd(7f)))

        // The Box makes this pill the anchor for PredictionAmountMenu's position provider.
        Box {
            // "$$stake" yields a dollar sign followed by the amount, such as "$20".
            PredictionControlPill(
                label = "$$stake",
                accessibility = "Choose stake value, $$stake",
                onClick = { amountMenuOpen.value = true },
                dropdown = true,
                enabled = stakeEnabled,
                icon = {
                    PredictionBanknoteIcon(
                        if (stakeEnabled) PredictionPalette.white else PredictionPalette.muted
                    )
                }
            )

            // Choosing a value reports it and then closes the popup; dismissing closes it without
            // a change.
            if (amountMenuOpen.value) {
                PredictionAmountMenu(
                    amount = stake,
                    onSelect = {
                        onAmount(it)
                        amountMenuOpen.value = false
                    },
                    onDismiss = { amountMenuOpen.value = false }
                )
            }
        }
    }
}

// Watch panel: shows the round countdown and an optional button for viewing the result.
@Composable
private fun PredictionWatchPanel(
        remainingSeconds: Int?,
        onViewResult: (() -> Unit)?
) {
        // Glass bar with an eye badge, "Watch only", the next-round countdown or waiting text, and
        // an optional result button.
        Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14f.rd(), vertical = 7f.rd())
                        .height(62f.rd())
                        .predictionGlass(RoundedCornerShape(20f.rd())).padding(horizontal = 13f.rd()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
        ) {
                Box(
                        Modifier.size(29f.rd())
                                .predictionGlass(),
                        contentAlignment = Alignment.Center
                ) { RefIcon("eye", size = 15f, color = PredictionPalette.muted) }
                Spacer(Modifier.width(11f.rd()))
                Column(Modifier.weight(1f)) {
                        RefText("Watch only", size = 13f, color = PredictionPalette.white,
                                weight = FontWeight.Medium)
                        Spacer(Modifier.height(3f.rd()))
                        RefText(
                                remainingSeconds?.let { "Next round in ${it}s" }
                                        ?: "Waiting for round time",
                                size = 11f,
                                color = PredictionPalette.muted
                        )
                }
                // The button appears only when a callback is given; the screen passes one only
                // when a settled result exists.
                if (onViewResult != null) {
                        Box(
                                Modifier.height(36f.rd())
                                        .predictionGlass()
                                        .clickable(role = Role.Button, onClick = onViewResult)
                                        .padding(horizontal = 10f.rd()),
                                contentAlignment = Alignment.Center
                        ) {
                                RefText("View result", size = 11f, color = PredictionPalette.white,
                                        weight = FontWeight.Medium)
                        }
                }
        }
}

// Pill-shaped control button with an optional dropdown chevron.
// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun PredictionControlPill(
    label: String,
    accessibility: String,
    onClick: (() -> Unit)?,
    dropdown: Boolean = false,
    enabled: Boolean = true,
    icon: @Composable () -> Unit,
) {
    // The clickable modifier is added only when there is a handler. The semantics description and
    // the muted disabled colours apply either way.
    Row(
        modifier = Modifier
            .height(rd(40f))
            .predictionGlass()
            .then(if (onClick != null) Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick) else Modifier)
            .semantics { contentDescription = accessibility }
            .padding(horizontal = rd(10f)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Spacer(Modifier.width(rd(6f)))
        RefText(label, 14f, if (enabled) PredictionPalette.white else PredictionPalette.muted, FontWeight.Medium)
        // Dropdown pills add a thin divider and an up chevron after the label.
        if (dropdown) {
            Spacer(Modifier.width(rd(8f)))
            Box(Modifier.width(rd(1f)).height(rd(16f)).background(PredictionPalette.border))
            Spacer(Modifier.width(rd(8f)))
            RefIcon("chevronUp", 10f, if (enabled) PredictionPalette.white else PredictionPalette.muted)
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Icons
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun PredictionInfoIcon(size: Float) {
    // An "i" mark sized from the half-extent r: ring at 0.83 r, dot centred at 0.58 r, stem from
    // 0.9 r to 1.45 r.
    Canvas(Modifier.size(rd(size))) {
        val r = this.size.minDimension / 2f
        drawCircle(PredictionPalette.muted, radius = r * 0.83f, style = Stroke(width = r * 0.13f))
        drawCircle(PredictionPalette.muted, radius = r * 0.09f, center = Offset(r, r * 0.58f))
        drawLine(
            PredictionPalette.muted,
            Offset(r, r * 0.9f),
            Offset(r, r * 1.45f),
            strokeWidth = r * 0.14f,
            cap = StrokeCap.Round,
        )
    }
}

@Composable
private fun PredictionBanknoteIcon(color: Color = PredictionPalette.white) {
    Canvas(Modifier.size(rd(17f))) {
        // The body spans 19 %–81 % of the height, with a centre circle and dots at 16 % and 84 %
        // of the width.
        drawRoundRect(color, Offset(0f, size.height * 0.19f), Size(size.width, size.height * 0.62f), CornerRadius(size.width * 0.10f), style = Stroke(width = 1.7f))
        drawCircle(color, size.width * 0.13f, style = Stroke(width = 1.6f))
        drawCircle(color, size.width * 0.04f, Offset(size.width * 0.16f, size.height * 0.5f))
        drawCircle(color, size.width * 0.04f, Offset(size.width * 0.84f, size.height * 0.5f))
    }
}

@Composable
fun PredictionGlyph(name: String, size: Float, color: Color) {
    // Glyph outlines are defined in a 24x24 viewbox and scaled to the canvas.
    val path = remember(name) {
        Path().apply {
            if (name == "lock") {
                moveTo(7f, 10f)
                lineTo(7f, 7f)
                cubicTo(7f, 0f, 17f, 0f, 17f, 7f)
                lineTo(17f, 10f)
            } else {
                moveTo(13f, 2f)
                cubicTo(18f, 8f, 9f, 9f, 15f, 13f)
                cubicTo(16f, 10f, 19f, 10f, 19f, 15f)
                cubicTo(19f, 24f, 5f, 24f, 5f, 15f)
                cubicTo(5f, 12f, 7f, 10f, 8f, 8f)
                cubicTo(7f, 15f, 15f, 13f, 13f, 2f)
                close()
            }
        }
    }
    Canvas(Modifier.size(rd(size))) {
        val scaleX = this.size.width / 24f
        val scaleY = this.size.height / 24f
        // Scaling about the origin maps the 24-unit coordinates onto the canvas; the 1.8 stroke is
        // in those units too, so it scales with the icon.
        withTransform({ scale(scaleX, scaleY, Offset.Zero) }) {
            val stroke = Stroke(width = 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            drawPath(path, color, style = stroke)
            if (name == "lock") {
                // The lock body spans 4..20 by 10..22 in viewbox units, with a vertical keyhole
                // stroke at x 12.
                drawRoundRect(color, Offset(4f, 10f), Size(16f, 12f), CornerRadius(3f, 3f), style = stroke)
                drawLine(color, Offset(12f, 14f), Offset(12f, 18f), strokeWidth = 1.8f, cap = StrokeCap.Round)
            }
        }
    }
}

// This file shows part of the PredictionMarketScreen top-level members: the PredictionChart
// composable, which keeps the price window, follow and pan state and draws the chart.
// Members used here but declared in other parts of the file:
// private fun predictionChartAllowedLow(allowedLow: MutableDoubleState): Double
// private fun setPredictionChartAllowedLow(allowedLow: MutableDoubleState, value: Double)
// private fun predictionChartAllowedHigh(allowedHigh: MutableDoubleState): Double
// private fun setPredictionChartAllowedHigh(allowedHigh: MutableDoubleState, value: Double)
// private fun predictionChartFollowCenter(followCenter: MutableDoubleState): Double
// private fun setPredictionChartFollowCenter(followCenter: MutableDoubleState, value: Double)
// fun predictionChartManualCenter(userCenter: MutableState<Double?>): Double?
// fun setPredictionChartManualCenter(userCenter: MutableState<Double?>, value: Double)
// private fun predictionChartClampCenter(visibleSpan: Double, allowedLow: MutableDoubleState, allowedHigh: MutableDoubleState, center: Double): Double
// private suspend fun predictionChartPanReset(pan: ScrollableState, viewport: Animatable<PredictionChartViewport, AnimationVector2D>, visibleSpan: Double, targetViewport: PredictionChartViewport, userCenter: MutableState<Double?>)
// @Composable fun Modifier.predictionGlass(): Modifier (with one optional parameter)

private fun plotY(top: Float, bottom: Float, low: Double, span: Double, price: Double) =
    bottom - (((price - low) / span).toFloat() * (bottom - top))

/**
 * Seconds to x across a 90 s window; plotY above does the price to y step. Example: left 0, width
 * 900, start 0, second 45 gives 450.
 */
private fun plotX(left: Float, width: Float, start: Float, second: Float) =
    left + (((second - start) / 90f) * width)

/**
 * Price range, follow centre, manual pan and playhead are each remembered per round id, so a new
 * round starts with fresh chart state.
 */
@Composable
private fun PredictionChart(
    round: PredictionPreviewRound,
    snapshot: PythEthSnapshot,
    marketSymbol: String,
    modifier: Modifier
) {
    // The list must be non-empty: minOf and last() below throw NoSuchElementException on an empty
    // list.
    val points = round.points
    val observed = points.minOf { it.price } to points.maxOf { it.price }
    // Fixed per round and band. Example: anchor 3000, band 4, observed 2995..3003 gives 3008 −
    // 2992 + 8 = 24.
    val span = remember(round.roundId, round.band) {
        val high = maxOf(observed.second, round.anchor + round.band * 2)
        val low = minOf(observed.first, round.anchor - round.band * 2)
        (high - low) + maxOf(1.5, round.band * 2)
    }
    // Extra room beyond the data for panning; at least 40 price units.
    val overscan = maxOf(40.0, round.band * 2)
    // Example from the span case: price 3001 gives min(2995, 2989) − 40 = 2949. The result is
    // floored at 0.
    val allowedLow = remember(round.roundId) {
        mutableDoubleStateOf((min(observed.first, round.price - span / 2.0) - overscan).coerceAtLeast(0.0))
    }
    // Same example: max(3003, 3013) + 40 = 3053.
    val allowedHigh = remember(round.roundId) {
        mutableDoubleStateOf(max(observed.second, round.price + span / 2.0) + overscan)
    }
    val followCenter = remember(round.roundId) { mutableDoubleStateOf(round.price) }
    // Null means the chart follows the price; a value means the user panned to that centre.
    val userCenter = remember(round.roundId) { mutableStateOf<Double?>(null) }
    // Drives the visibility of the Follow button.
    val isPriceLocked by remember(userCenter) { derivedStateOf { predictionChartManualCenter(userCenter) != null } }

    // Runs again on each new price or observed extreme, and the allowed range only ever widens
    // within a round.
    LaunchedEffect(round.price, observed.first, observed.second) {
        val newLow = (min(observed.first, round.price - span / 2.0) - overscan).coerceAtLeast(0.0)
        val newHigh = max(observed.second, round.price + span / 2.0) + overscan
        if (newLow < predictionChartAllowedLow(allowedLow)) setPredictionChartAllowedLow(allowedLow, newLow)
        if (newHigh > predictionChartAllowedHigh(allowedHigh)) setPredictionChartAllowedHigh(allowedHigh, newHigh)
        // Dead zone of 30 % of the span around the centre. The centre moves only when the price
        // leaves it, and then just enough to keep the price at the margin.
        val margin = span * 0.30
        val visibleCenter = predictionChartFollowCenter(followCenter)
        // Example: centre 3001, span 24, margin 7.2, price 2990 is below 2993.8, so the new centre
        // is 2997.2.
        val target = when {
            round.price < visibleCenter - margin -> round.price + margin
            round.price > visibleCenter + margin -> round.price - margin
            else -> visibleCenter
        }
        // Clamping keeps the whole span inside the allowed range.
        setPredictionChartFollowCenter(
            followCenter,
            predictionChartClampCenter(span, allowedLow, allowedHigh, target)
        )
    }
    // The target window is span wide around the follow centre.
    val followLow = predictionChartFollowCenter(followCenter) - span / 2.0
    val followHigh = predictionChartFollowCenter(followCenter) + span / 2.0
    val targetViewport = PredictionChartViewport(followLow.toFloat(), followHigh.toFloat())
    val viewport = remember(round.roundId) {
        Animatable(targetViewport, PredictionChartViewportConverter)
    }
    // Tweens 500 ms, or 180 ms after settlement. A new target restarts the tween from the current
    // value.
    LaunchedEffect(round.roundId, targetViewport) {
        viewport.animateTo(
            targetViewport,
            tween(if (round.settled) 180 else 500, easing = LinearEasing)
        )
    }

    val latestSnapshot = rememberUpdatedState(snapshot)
    // Playhead in seconds into the round, seeded from elapsedMillis; the effect below only raises
    // it.
    var targetSecond by remember(round.roundId) { mutableFloatStateOf(round.elapsedMillis / 1_000f) }
    // Round start in ms. Without a round id, the snapshot's current slot is used.
    val startedAt = 90_000L * (round.roundId ?: Math.floorDiv(snapshot.nowMillis(), 90_000L))
    LaunchedEffect(round.roundId, round.settled) {
        // A settled round jumps straight to the end and runs no frame loop.
        if (round.settled) { targetSecond = 90f; return@LaunchedEffect }
        while (isActive) {
            withFrameNanos { }
            // Example: 30 500 ms past the start gives 30.5 s. The value is clamped to 0..90 and
            // the loop stops at 90.
            val measured = ((latestSnapshot.value.nowMillis() - startedAt) / 1_000f).coerceIn(0f, 90f)
            if (measured > targetSecond) targetSecond = measured
            if (measured >= 90f) return@LaunchedEffect
        }
    }
    val latestPoint = points.last()
    // Stored relative to the anchor so the animated value stays small; the draw adds the anchor
    // back.
    val targetHeadPrice = (latestPoint.price - round.anchor).toFloat()
    val animatedHead = remember(round.roundId) { Animatable(targetHeadPrice) }
    // Restarts on each new point or head offset. A settled round snaps so the final price shows
    // without lag.
    LaunchedEffect(round.roundId, latestPoint.second, targetHeadPrice) {
        if (round.settled) animatedHead.snapTo(targetHeadPrice)
        else animatedHead.animateTo(targetHeadPrice, tween(750, easing = LinearEasing))
    }

    val density = LocalDensity.current
    val unit = with(density) { rd(1f).toPx() }
    // Reused Path objects, reset on each draw, so no new path is allocated per frame.
    val linePath = remember { Path() }
    val spreadPath = remember { Path() }
    // Gaussian profile exp(−2.6 x²) sampled 41 times over x in −1..1. The centre is 1 and the ends
    // are about 0.074.
    val spreadWeights = remember { FloatArray(41) { index -> val x = index / 20f - 1f; exp(-x * x * 2.6f) } }
    val dash = remember(unit) { PathEffect.dashPathEffect(floatArrayOf(3f * unit, 4f * unit)) }
    val context = LocalContext.current
    val labelPaint = remember(context, unit) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = PredictionPalette.white.copy(alpha = .75f).toArgb()
            textSize = 10f * unit
            textAlign = Paint.Align.RIGHT
            typeface = context.resources.getFont(R.font.roboto)
        }
    }
    val priceFormat = remember { DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US)) }
    // Scope for the Follow button's reset, which is a suspend call.
    val coordinateScope = rememberCoroutineScope()

    BoxWithConstraints(modifier) {
        // 67 % of the height is the plot band between .23 and .90, so a drag converts to price on
        // the same scale the chart is drawn at.
        val chartHeightPx = with(LocalDensity.current) { maxHeight.toPx() * .67f }.coerceAtLeast(1f)
        // The scroll lambda is remembered, so it reads the current height through this state.
        val latestChartHeight = rememberUpdatedState(chartHeightPx)
        // Converts a drag in px to price: delta × span / plot height, then clamps. Example: span
        // 24, 600 px, 50 px gives 2.0. It returns only the px actually applied, so drags stop at
        // the allowed range.
        val scrollState = rememberScrollableState { delta ->
            val base = predictionChartManualCenter(userCenter)
                ?: ((viewport.value.low + viewport.value.high) / 2).toDouble()
            val target = predictionChartClampCenter(
                span,
                allowedLow,
                allowedHigh,
                base + delta * span / latestChartHeight.value
            )
            // Any scroll stores a manual centre, which locks the chart off follow mode.
            setPredictionChartManualCenter(userCenter, target)
            ((target - base) * latestChartHeight.value / span).toFloat()
        }

        // Backdrop: diagonal hatching right of the vertical center line, plus horizontal
        // grid lines; the paths are rebuilt only when the size changes.
        Box(
            Modifier.fillMaxSize().drawWithCache {
                val liveX = size.width * 0.50f
                val allowed = Path()
                // Starts one height left of centre so the first 45° line reaches the centre line
                // at the top; the clip below drops everything to its left.
                var x = liveX - size.height
                while (x < size.width) {
                    allowed.moveTo(x, size.height)
                    allowed.lineTo(x + size.height, 0f)
                    x += 15f * unit
                }
                val grid = Path()
                // Same four fractions as the price labels, so each label sits on its guide.
                repeat(4) { index ->
                    val y = size.height * (.23f + .67f * index / 3f)
                    grid.moveTo(0f, y); grid.lineTo(size.width, y)
                }
                grid.moveTo(liveX, 0f); grid.lineTo(liveX, size.height)
                onDrawBehind {
                    clipRect(liveX, 0f, size.width, size.height) {
                        drawPath(allowed, PredictionPalette.border.copy(alpha = .55f), style = Stroke(width = .6f * unit))
                    }
                    drawPath(grid, PredictionPalette.border.copy(alpha = .75f), style = Stroke(width = .45f * unit))
                }
            }
        )

        // Vertical scrolling pans the price axis through scrollState.
        Canvas(Modifier.fillMaxSize().scrollable(scrollState, Orientation.Vertical).semantics {
            contentDescription = "$marketSymbol price chart. Scroll vertically to inspect prices."
        }) {
            val visible = viewport.value
            // A manual centre wins over the animated viewport midpoint, and the span stays fixed.
            val midpoint = predictionChartManualCenter(userCenter)
                ?: ((visible.low + visible.high) / 2).toDouble()
            val low = midpoint - span / 2; val high = midpoint + span / 2
            val top = size.height * .23f; val bottom = size.height * .90f
            val left = size.width * .01f; val right = size.width * .95f
            val liveX = size.width * .50f
            // Clamped between the first point's second and 90.
            val currentSecond = targetSecond.coerceIn(points.first().second.toFloat(), 90f)
            // For any currentSecond up to 90, this comes out 0, so x maps the full round onto the
            // plot width.
            val windowStart = (currentSecond - 90f).coerceAtLeast(0f)
            // Example: width 1 000, left 10, right 950, second 45 gives 10 + 0.5 × 940 = 480.
            val headX = plotX(left, right - left, windowStart, currentSecond)
                .coerceIn(left, right)
            val headPrice = round.anchor + animatedHead.value
            val headY = plotY(top, bottom, low, span, headPrice)

            // Purple bell shape at the right edge, clipped to the right half of the plot band. It
            // is centred on the head price, reaches ±38 % of the plot height and is at most 11 %
            // of the width deep.
            clipRect(liveX, top, size.width, bottom) {
                val center = headY; val travel = bottom - top
                spreadPath.reset(); spreadPath.moveTo(size.width, center - travel * .38f)
                repeat(41) { index ->
                    val offset = index / 20f - 1f
                    val half = size.width * .11f * spreadWeights[index]
                    spreadPath.lineTo(size.width - half, center + offset * travel * .38f)
                }
                spreadPath.lineTo(size.width, center + travel * .38f); spreadPath.close()
                drawPath(spreadPath, PredictionPalette.purple.copy(alpha = .85f))
            }
            clipRect(0f, top, size.width, bottom) {
                // Dashed lines at anchor ± band appear once the round has started.
                if (round.started) listOf(round.anchor - round.band, round.anchor + round.band).forEach { price ->
                    val y = plotY(top, bottom, low, span, price)
                    drawLine(
                        PredictionPalette.lime.copy(alpha = .30f),
                        Offset(0f, y), Offset(size.width, plotY(top, bottom, low, span, price)),
                        strokeWidth = 1f, pathEffect = dash
                    )
                }
                // A dashed guide runs from the head to the right edge at the head price.
                drawLine(
                    PredictionPalette.lime.copy(alpha = .32f), Offset(headX, headY),
                    Offset(size.width, headY), strokeWidth = 1f, pathEffect = dash
                )
                linePath.reset()
                // The line starts at the first point; interior points are added until one lies
                // past the playhead.
                linePath.moveTo(
                    plotX(left, right - left, windowStart, points.first().second.toFloat()),
                    plotY(top, bottom, low, span, points.first().price)
                )
                for (index in 1 until points.lastIndex) {
                    if (points[index].second > currentSecond) break
                    linePath.lineTo(
                        plotX(left, right - left, windowStart, points[index].second.toFloat()),
                        plotY(top, bottom, low, span, points[index].price)
                    )
                }
                // The latest point is drawn at the animated head height, not its raw price, so the
                // line meets the head smoothly.
                if (latestPoint.second <= currentSecond) linePath.lineTo(
                    plotX(left, right - left, windowStart, latestPoint.second.toFloat()),
                    headY
                )
                linePath.lineTo(headX, headY)
                // The price line is clipped to the plot's left and right, while the guides and
                // head circles are not.
                clipRect(left, 0f, right, size.height) {
                    drawPath(
                        linePath, PredictionPalette.lime,
                        style = Stroke(
                            width = 1.8f * unit,
                            cap = StrokeCap.Round, join = StrokeJoin.Round
                        )
                    )
                }
                drawCircle(
                    PredictionPalette.lime.copy(alpha = .10f),
                    8f * unit, Offset(headX, headY)
                )
                drawCircle(
                    PredictionPalette.lime.copy(alpha = .38f),
                    4f * unit, Offset(headX, headY)
                )
                drawCircle(PredictionPalette.lime, 2.7f * unit, Offset(headX, headY))
            }
            // Shifts by half the text's ascent plus descent, so each label is centred vertically
            // on its guide.
            val baseline = -(labelPaint.ascent() + labelPaint.descent()) / 2f
            repeat(4) { index ->
                val value = high - span * index / 3.0
                drawContext.canvas.nativeCanvas.drawText(
                    priceFormat.format(value), size.width - 12f * unit,
                    top + (bottom - top) * index / 3f + baseline, labelPaint
                )
            }
        }
        // Shown only while panned. Tapping it launches predictionChartPanReset with the scroll
        // state, viewport, span, current follow target and manual-centre holder.
        if (isPriceLocked) {
            Row(
                Modifier.align(Alignment.BottomStart).padding(start = rd(14f), bottom = rd(12f))
                    .height(rd(36f))
                    .predictionGlass()
                    .clickable(role = Role.Button) {
                        coordinateScope.launch {
                            predictionChartPanReset(
                                scrollState, viewport, span, targetViewport, userCenter
                            )
                        }
                    }
                    .padding(horizontal = rd(11f)), verticalAlignment = Alignment.CenterVertically
            ) {
                RefIcon("priceMarker", 13f, PredictionPalette.lime)
                Spacer(Modifier.width(rd(6f)))
                RefText(
                    "Follow $marketSymbol", 11f, PredictionPalette.white, FontWeight.Medium
                )
            }
        }
    }
}

/**
 * Thin reader and writer pairs over the chart state holders, used by PredictionChart and
 * predictionChartClampCenter.
 */
private fun predictionChartAllowedLow(allowedLowState: MutableDoubleState): Double =
    allowedLowState.doubleValue

private fun setPredictionChartAllowedLow(allowedLowState: MutableDoubleState, value: Double) {
    allowedLowState.doubleValue = value
}

private fun predictionChartAllowedHigh(allowedHighState: MutableDoubleState): Double =
    allowedHighState.doubleValue

private fun setPredictionChartAllowedHigh(allowedHighState: MutableDoubleState, value: Double) {
    allowedHighState.doubleValue = value
}

private fun predictionChartFollowCenter(followCenterState: MutableDoubleState): Double =
    followCenterState.doubleValue

private fun setPredictionChartFollowCenter(followCenterState: MutableDoubleState, value: Double) {
    followCenterState.doubleValue = value
}

internal fun predictionChartManualCenter(manualCenterState: MutableState<Double?>): Double? =
    manualCenterState.value

/**
 * Passing null clears the manual centre; isPriceLocked then turns false and the canvas goes back
 * to the viewport midpoint.
 */
internal fun setPredictionChartManualCenter(manualCenterState: MutableState<Double?>, value: Double?) {
    manualCenterState.value = value
}

private fun predictionChartIsPanned(isPannedState: State<Boolean>): Boolean =
    isPannedState.value

// Keeps the view centre far enough inside the allowed range that the whole
// visible span stays between the allowed low and high values.
private fun predictionChartClampCenter(
    visibleSpan: Double,
    allowedLowState: MutableDoubleState,
    allowedHighState: MutableDoubleState,
    center: Double,
): Double {
    val low = predictionChartAllowedLow(allowedLowState)
    val half = 2.0
    // Example: allowed 2949..3053, span 24 gives a centre range of 2961..3041. coerceIn throws if
    // the allowed range is narrower than visibleSpan.
    return center.coerceIn(
        low + visibleSpan / half,
        predictionChartAllowedHigh(allowedHighState) - visibleSpan / half,
    )
}

private fun predictionChartClockSnapshot(clockSnapshotState: State<PythEthSnapshot>): PythEthSnapshot =
    clockSnapshotState.value

private fun predictionBetweenRoundsClockSnapshot(
    clockSnapshotDelegate: State<PythEthSnapshot>
): PythEthSnapshot = clockSnapshotDelegate.value

/**
 * Draws the hatching to the right of [hatchStart], then the grid over the whole surface.
 */
private fun drawHatchedFrame(
    hatchStart: Float,
    grid: Path,
    referenceUnit: Float,
    hatching: Path,
    drawScope: DrawScope
) = drawScope.run {
    // Only the left bound is set, so the hatching is clipped to the right of hatchStart over the
    // full height; the grid is drawn unclipped.
    clipRect(left = hatchStart) {
        drawPath(
            hatching,
            color = PredictionPalette.border.copy(alpha = 0.55f),
            style = Stroke(referenceUnit * 0.6f)
        )
    }
    drawPath(
        path = grid,
        color = PredictionPalette.border.copy(alpha = 0.75f),
        style = Stroke(referenceUnit * 0.45f)
    )
}

/**
 * Draws observations on a playhead-driven x axis from the first observation to the round end, and
 * prices from the viewport. It adds the head guide, ring and right-aligned axis labels.
 */
private fun drawPriceChart(
    observations: List<PythEthQuote>,
    viewport: Animatable<PredictionChartViewport, AnimationVector2D>,
    windowStart: Long,
    roundLength: Long,
    firstObservedMillis: Long,
    playheadSecond: MutableFloatState,
    firstPrice: Double,
    headPrice: Animatable<Float, AnimationVector1D>,
    axisPaint: Paint,
    axisFormat: DecimalFormat,
    referenceUnit: Float,
    latestObservation: PythEthQuote?,
    guideDashes: androidx.compose.ui.graphics.PathEffect,
    drawScope: DrawScope
) = drawScope.run {
    val chartTop = size.height * 0.23f
    val chartBottom = size.height * 0.90f
    val chartLeft = size.width * 0.01f
    val chartRight = size.width * 0.95f
    // Nothing is drawn when there are no observations.
    if (observations.isEmpty()) return@run
    val visible = viewport.value
    val span = (visible.high - visible.low).coerceAtLeast(0.01f)
    // Seconds from the first observation to the round end, floored at 1 so secondToX never divides
    // by zero.
    val totalSeconds = ((windowStart + roundLength - firstObservedMillis) / 1000f).coerceAtLeast(1f)
    val playhead = playheadSecond.floatValue.coerceIn(0f, totalSeconds)
    // The head price is the first price plus the animated delta.
    val headUsd = firstPrice + headPrice.value
    fun secondsFromStart(quote: PythEthQuote) =
        (quote.publishTime * 1000L - firstObservedMillis) / 1000f
    // x is clamped to the plot, so points outside 0..totalSeconds are pinned to an edge.
    fun secondToX(second: Float) =
        chartLeft + (second / totalSeconds).coerceIn(0f, 1f) * (chartRight - chartLeft)
    fun priceToY(price: Double) =
        (chartBottom - ((price - visible.low) / span).toFloat() * (chartBottom - chartTop))
    // Interior observations after the playhead are skipped rather than ending the loop. The latest
    // one is joined at the head price once the playhead reaches it.
    val priceLine = Path().apply {
        moveTo(chartLeft, priceToY(observations.first().priceUsd.toDouble()))
        for (index in 1 until observations.lastIndex) {
            val observation = observations[index]
            val observedSecond = secondsFromStart(observation)
            if (observedSecond <= playhead) lineTo(secondToX(observedSecond), priceToY(observation.priceUsd.toDouble()))
        }
        latestObservation?.takeIf { secondsFromStart(it) <= playhead }?.let {
            lineTo(secondToX(secondsFromStart(it)), priceToY(headUsd))
        }
        lineTo(secondToX(playhead), priceToY(headUsd))
    }
    val headPoint = Offset(secondToX(playhead), priceToY(headUsd))
    // Only the top and bottom are clipped here; the inner clip limits just the line to the plot's
    // left and right.
    clipRect(top = chartTop, bottom = chartBottom) {
        drawLine(
            color = PredictionPalette.lime.copy(alpha = 0.32f),
            start = headPoint,
            end = Offset(size.width, headPoint.y),
            strokeWidth = referenceUnit,
            pathEffect = guideDashes
        )
        clipRect(left = chartLeft, right = chartRight) {
            drawPath(
                priceLine,
                color = PredictionPalette.lime,
                style = Stroke(referenceUnit * 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
        }
        drawCircle(PredictionPalette.lime.copy(alpha = 0.10f), referenceUnit * 8f, headPoint)
        drawCircle(PredictionPalette.lime.copy(alpha = 0.38f), referenceUnit * 4f, headPoint)
        drawCircle(PredictionPalette.lime, referenceUnit * 2.7f, headPoint)
    }
    val textBaseline = -(axisPaint.ascent() + axisPaint.descent()) / 2f
    // The four labels step down from visible.high by a third of the span each and are centred on
    // their rows.
    repeat(4) { i ->
        val price = visible.high - span * i / 3
        val y = chartTop + (chartBottom - chartTop) * i / 3 + textBaseline
        drawContext.canvas.nativeCanvas.drawText(
            axisFormat.format(price), size.width - referenceUnit * 12f, y, axisPaint
        )
    }
}

/**
 * Writes the given open flag into the amount-menu holder.
 */
private fun predictionControlsLambda158(amountMenuOpen: MutableState<Boolean>, open: Boolean) {
    amountMenuOpen.value = open
}

@Composable
private fun PredictionAmountMenu(
    amount: Int,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    val density = LocalDensity.current
    // Gap between the anchor and the popup, rounded to whole pixels for IntOffset.
    val gapPx = density.run { rd(6f).roundToPx() }

    // Places the popup above the anchor, right-aligned to it, kept inside the window.
    val anchorPositionProvider = remember(gapPx) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize
            ): IntOffset {
                // Right-aligns the popup with the anchor, clamped into the window. Example: window
                // 1080, popup 300, anchor right 1100 gives 800, clamped to 780. coerceAtLeast(0)
                // stops coerceIn from throwing when the popup is wider than the window.
                val x = (anchorBounds.right - popupContentSize.width)
                    .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
                // Places the popup above the anchor with the gap. If there is no room it is pushed
                // down to y 0 and overlaps the anchor rather than leaving the window.
                val y = (anchorBounds.top - popupContentSize.height - gapPx)
                    .coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0))
                return IntOffset(x, y)
            }
        }
    }

    // The popup takes focus and closes on back press or an outside tap, both through
    // onDismissRequest.
    Popup(
        popupPositionProvider = anchorPositionProvider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(
            focusable = true,
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        )
    ) {
        val menuShape = RoundedCornerShape(rd(20f))

        Column(
            modifier = Modifier
                .width(rd(116f))
                .clip(menuShape)
                .background(Color(0xFF222222))
                .border(rd(1f), Color.White.copy(alpha = 0.08f), menuShape)
                .padding(rd(6f)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A stake not in this list shows no row as selected.
            val options = listOf(5, 20, 50, 100)

            options.forEach { value ->
                val selected = amount == value

                // Each row is exposed as a radio button with selected state and a spoken amount.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(rd(50f))
                        .clip(RoundedCornerShape(rd(14f)))
                        .background(
                            if (selected) Color(0xFF343B2D) else Color.Transparent
                        )
                        .semantics {
                            this.selected = selected

                            contentDescription =
                                "Stake value $$value"
                        }
                        .clickable(
                            role = Role.RadioButton
                        ) {
                            onSelect(value)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    if (selected) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .padding(
                                    start = rd(14f)
                                )
                                .size(rd(8f))
                                .background(
                                    PredictionPalette.lime,
                                    CircleShape
                                )
                        )
                    }

                    RefText(
                        "$$value",
                        size = 18f,
                        color = if (selected) {
                            PredictionPalette.lime
                        } else {
                            PredictionPalette.white
                        },
                        weight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

internal fun PythEthQuote.oracleQuote(): PredictionOracleQuote =
    PredictionOracleQuote(priceUsd.toDouble(), confidenceUsd.toDouble(), publishTime)

// Builds the live round for the current 90 s pool from its terms, seeded with a fresh quote when usable.
internal fun warmedPredictionRound(
    snapshot: PythEthSnapshot,
    terms: PythEthRoundTerms?,
    btcMarket: Boolean
): PredictionPreviewRound? {
    val now = snapshot.nowMillis()
    // Current pool id. Example: terms.poolId 11 110 at pool 11 111 fails the check below and
    // returns null.
    val pool = Math.floorDiv(now, 90_000L)
    if (terms == null || terms.poolId != pool) return null
    // Any exception from building or feeding the round turns into null, so the screen falls back
    // to the between-rounds view.
    return runCatching {
        val bandUsd = terms.bandUsd.toDouble()
        var warmed = PredictionPreviewRound.liveForPool(
            pool,
            terms.anchor.oracleQuote(),
            now,
            bandUsd,
            terms.forecastSigmaUsd.toDouble(),
            btcMarket
        )
        val fresh = snapshot.freshQuote(now)?.oracleQuote()
        // BTC rounds take the fresh quote without the isUsableAt check; ETH ones need it to pass
        // for the band.
        if (fresh != null && (btcMarket || fresh.isUsableAt(now, bandUsd))) {
            // ingest returns a new round, which replaces the warmed one.
            warmed = warmed.ingest(fresh, now, btcMarket)
        }
        warmed
    }.getOrNull()
}

/**
 * Returns the fresh quote only if its oracle form passes isUsableAt for the time, band and market;
 * otherwise it returns null, including when there is no fresh quote.
 */
internal fun PythEthSnapshot.usableQuote(
    nowMillis: Long = this.nowMillis(),
    bandUsd: Double = 4.0,
    btcMarket: Boolean = false
): PythEthQuote? {
    val quote = freshQuote(nowMillis)
    if (quote != null && quote.oracleQuote().isUsableAt(nowMillis, bandUsd, btcMarket)) {
        return quote
    }
    return null
}
