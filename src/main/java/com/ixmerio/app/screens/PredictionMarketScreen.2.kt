package com.ixmerio.app.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.ixmerio.app.data.PredictionBtcFeed
import com.ixmerio.app.data.PredictionPythFeed
import com.ixmerio.app.data.PythEthQuote
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd
import java.math.BigDecimal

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
    BackHandler(onBack = onBack)

    val feedSession = remember(btcMarket) {
        if (btcMarket) PredictionBtcFeed.session
        else PredictionPythFeed.session
    }
    val marketSymbol = if (btcMarket) "BTC" else "ETH"
    val snapshot = remember(feedSession) { mutableStateOf(feedSession.currentSnapshot) }
    // Keyed on feedSession, so switching between BTC and ETH rebuilds snapshot, round, clock and
    // history from the new session instead of mixing markets.
    val round = remember(feedSession) {
        mutableStateOf(warmedPredictionRound(snapshot.value, feedSession.currentRoundTerms, btcMarket))
    }
    val clockMillis = remember(feedSession) { mutableLongStateOf(snapshot.value.nowMillis()) }
    // This is a local working copy so edits show immediately. It is overwritten whenever the
    // caller passes a new ledger.
    val workingLedger = remember { mutableStateOf(ledger) }
    // The collector and the click handlers outlive recompositions. Reading through this state
    // makes them call the newest commit callback, not the one captured at launch.
    val latestLedgerCommit = rememberUpdatedState(onLedgerChange)
    LaunchedEffect(ledger) { workingLedger.value = ledger }
    val stake = remember { mutableIntStateOf(5) }
    val choice = remember { mutableStateOf(PredictionDirection.ABOVE) }
    val sheet = remember { mutableStateOf<String?>(null) }
    val stakeSheetRoundId = remember { mutableStateOf<String?>(null) }
    val settledResult = remember { mutableStateOf<PredictionResultData?>(null) }
    val resultVisible = remember { mutableStateOf(false) }
    val priceChanged = remember { mutableStateOf(false) }
    val history = remember(feedSession) { mutableStateOf<List<PythEthQuote>>(emptyList()) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Collection runs only while the screen is at least STARTED and restarts on return. It also
    // restarts when the feed session changes.
    LaunchedEffect(lifecycleOwner, feedSession) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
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
    // This is the latest confirmed TRADE_OUT entry for the current round. It is recomputed only
    // when the ledger or the round id changes, not on every clock tick.
    val savedTradeOut = remember(workingLedger.value, activeRound?.roundId) {
        val roundId = activeRound?.roundId
        if (roundId == null) null
        else workingLedger.value.history.lastOrNull {
            it.kind == PredictionHistoryKind.TRADE_OUT &&
                it.poolId == roundId &&
                it.status == PredictionHistoryStatus.CONFIRMED
        }
    }
    // A confirmed trade-out is shown only until its round settles or its slot ends. For roundId 10
    // the slot ends at (10 + 1) * 90_000 = 990_000 ms, after which the stale exit is hidden even
    // if the round object lingers.
    val displayedTradeOut = savedTradeOut?.takeIf {
        val roundId = activeRound?.roundId
        activeRound != null &&
            roundId != null &&
            !activeRound.settled &&
            clockMillis.longValue < (roundId + 1L) * 90_000L
    }
    // Without an active round the quote check uses a band of 4.0. The whole expression is false
    // anyway, because canTradeLiveAt is not true for a null round.
    val tradeReady = usableQuote(
        snapshot = snapshot.value,
        nowMillis = clockMillis.longValue,
        band = activeRound?.band ?: 4.0,
        btcMarket = btcMarket,
    ) != null &&
        activeRound?.canTradeLiveAt(clockMillis.longValue) == true
    // Staking needs everything trading needs, plus the round's own entry check at the current
    // clock.
    val stakeReady = tradeReady &&
        activeRound?.canEnterLiveAt(clockMillis.longValue) == true
    // Entry is open during the first 45 s of each round.
    val roundWindowOpen = snapshot.value.hasServerTime &&
        Math.floorMod(clockMillis.longValue, 90_000L) < 45_000L
    // Non-null only during the first 2 s of each 90 s slot. At 500 ms into a slot, 1_500 ms
    // remain, so the button reads "Stake in 2s". From 2_000 ms on the value is zero or negative
    // and the countdown disappears.
    val bettingClosesIn = 2_000L - Math.floorMod(clockMillis.longValue, 90_000L)
    // Adding 999 before dividing rounds up, so the label never shows 0 while time remains. For
    // example, 1 ms left gives 1 s.
    val bettingCloseSeconds = (((bettingClosesIn.coerceAtLeast(0L) + 999L) / 1_000L).toInt())
        .takeIf { snapshot.value.hasServerTime && bettingClosesIn > 0L }
    // This is also rounded up. At the exact start of a slot floorMod is 0, giving 90; at 89_001 ms
    // it gives 1.
    val nextRoundSeconds = ((90_000L - Math.floorMod(clockMillis.longValue, 90_000L) + 999L) / 1_000L)
        .toInt()
        .takeIf { snapshot.value.hasServerTime }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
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
            if (activeRound != null) {
                PredictionChart(
                    round = activeRound,
                    snapshot = snapshot.value,
                    assetSymbol = marketSymbol,
                    modifier = Modifier.fillMaxSize()
                )
                // While a position is open, its unrealized gain is added to the pool figure. With
                // stake 5 and positionValue 6.2 this adds 1.2. A missing positionValue falls back
                // to the stake and adds 0.
                PredictionQuoteHeader(
                    round = activeRound,
                    poolProfitLoss = poolProfitLoss + if (activeRound.active) {
                        (activeRound.positionValue ?: activeRound.stake) - activeRound.stake
                    } else 0.0,
                    btcMarket = btcMarket,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(horizontal = rd(14f), vertical = rd(8f))
                )
                // The banner stays up after a trade-out so the exit amount can be shown.
                // settledAmount is passed only once the position is no longer active.
                if (activeRound.active || displayedTradeOut != null) {
                    PredictionRoundBanner(
                        round = activeRound,
                        assetSymbol = marketSymbol,
                        settledAmount = displayedTradeOut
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
                    clockMillis = clockMillis.longValue,
                    history = history.value,
                    assetSymbol = marketSymbol,
                    btcMarket = btcMarket,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }

        // Branch order sets priority: the live position bar comes first, then the watch panel
        // while entry is closed, then the previous-result row. A settled result is never shown as
        // a row while the window is closed; the watch panel offers it instead.
        if (activeRound != null && (activeRound.active || displayedTradeOut != null)) {
            PredictionPositionBar(
                round = activeRound,
                settledAmount = displayedTradeOut?.amountUsd,
                settledPnl = displayedTradeOut?.realizedPnlUsd,
                assetSymbol = marketSymbol,
                canTradeOut = tradeReady,
                onTradeOut = {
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
            PredictionWatchPanel(
                secondsUntilNextRound = nextRoundSeconds,
                onViewResult = settledResult.value?.let { { resultVisible.value = true } },
            )
        } else if (settledResult.value != null) {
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

        PredictionControls(
            stake = stake.intValue,
            onStakeChange = { stake.intValue = it },
            onAmountTap = {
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
            enabled = stakeReady && activeRound?.canStake == true,
            buttonText = bettingCloseSeconds?.let { "Stake in ${it}s" }
                ?: when {
                    activeRound != null && !roundWindowOpen -> "Stake closed"
                    else -> "Stake"
                }
        )
    }

    // The sheet is drawn only while a round is active. If the round expires, the sheet vanishes
    // even though sheet.value still holds "stake".
    if (sheet.value == "stake" && activeRound != null) {
        PredictionStakeSheet(
            anchor = activeRound.anchor,
            current = activeRound.price,
            band = activeRound.band,
            stake = stake.intValue,
            sharePrices = activeRound.sharePrices,
            remaining = activeRound.remaining,
            choice = choice.value,
            onChoice = {
                choice.value = it
                priceChanged.value = false
            },
            priceChanged = priceChanged.value,
            onChase = {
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
            rateReliable = stakeReady && activeRound.canStake,
            balanceReliable = workingLedger.value.availableQuoteUsd >=
                BigDecimal.valueOf(stake.intValue.toLong()),
            onBalance = {
                sheet.value = null
                onBalance()
            },
            collateralLabel = if (usdcCollateral) "USDC" else null,
            marketSymbol = marketSymbol,
        )
    }

    // A settled result stays stored after closing, so it can be reopened from the watch panel or
    // the previous-result row.
    settledResult.value?.takeIf { resultVisible.value }?.let { result ->
        PredictionResultSheet(
            data = result,
            onClose = { resultVisible.value = false },
            onCollect = {
                resultVisible.value = false
                sheet.value = null
            }
        )
    }
}
