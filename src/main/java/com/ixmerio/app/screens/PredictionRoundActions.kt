/*
 * Turns the prediction screen's taps and feed session into changes of shared Compose state. Each
 * action reads one instant from the snapshot, syncs the round to it, and does nothing when no
 * quote is usable for the round's band. A new ledger is built first and applied to workingLedger
 * and round only after saveLedger accepts the old and new pair, so a failed save leaves the screen
 * unchanged. The stake sheet records its round id when opened, and confirmation checks it.
 */
package com.ixmerio.app.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixmerio.app.data.PredictionPythFeedSession
import com.ixmerio.app.data.PythEthQuote
import com.ixmerio.app.data.PythEthSnapshot
import java.math.BigDecimal
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.coroutineScope

/**
 * Runs the screen's feed, clock and settlement loops for one feed session until cancelled.
 */
internal suspend fun collectLatestPredictionPythSession(
    feedSession: PredictionPythFeedSession,
    btcMarket: Boolean,
    currentSnapshot: MutableState<PythEthSnapshot>,
    quoteHistory: MutableState<List<PythEthQuote>>,
    roundTerms: MutableState<PredictionPreviewRound?>,
    clockMillis: MutableLongState,
    marketSymbol: String,
    workingLedger: MutableState<PredictionWalletLedger>,
    saveLedger: State<(PredictionWalletLedger, PredictionWalletLedger) -> Boolean>,
    settledResult: MutableState<PredictionResultData?>,
    resultVisible: MutableState<Boolean>,
    sheet: MutableState<String?>,
) = coroutineScope {
    // coroutineScope ties any child that startPredictionFeeds launches to the caller, so this call
    // returns only after those children finish, and cancelling the caller cancels them.
    startPredictionFeeds(
        marketFeed = feedSession,
        btcMarket = btcMarket,
        snapshot = currentSnapshot,
        liveHistory = quoteHistory,
        round = roundTerms,
        clockMillis = clockMillis,
        marketSymbol = marketSymbol,
        workingLedger = workingLedger,
        saveLedger = saveLedger,
        settledResult = settledResult,
        resultVisible = resultVisible,
        sheet = sheet,
    )
}

/**
 * Closes the open entry of the current round at its live value, when a usable quote allows it.
 */
internal fun tradeOutPredictionPosition(
    current: PredictionPreviewRound,
    btcMarket: Boolean,
    snapshot: State<PythEthSnapshot>,
    workingLedger: MutableState<PredictionWalletLedger>,
    saveLedger: State<(PredictionWalletLedger, PredictionWalletLedger) -> Boolean>,
    round: MutableState<PredictionPreviewRound?>,
) {
    // This instant is taken once and used for the sync and for every check below, so they all
    // agree.
    val now = snapshot.value.nowMillis()
    val live = current.syncTo(now)
    val entry = workingLedger.value.openEntries.firstOrNull { it.poolId == live.roundId }
    // Nothing changes without a usable quote, an open entry in this round, or an open live trading
    // window.
    if (snapshot.value.usableQuote(now, live.band, btcMarket) == null || entry == null || !live.canTradeLiveAt(now)) return
    // A trade-out that throws counts as a refusal.
    val tradedOut = runCatching { workingLedger.value.tradeOutLive(entry.id, live, now) }.getOrNull() ?: return
    // The in-memory ledger and round move on only once the save succeeds.
    if (saveLedger.value(workingLedger.value, tradedOut)) {
        workingLedger.value = tradedOut
        round.value = live.tradeOut()
    }
}

/**
 * Opens the stake sheet on the current round while its entry window is open.
 */
internal fun openPredictionStakeSheet(
    current: PredictionPreviewRound?,
    btcMarket: Boolean,
    snapshot: State<PythEthSnapshot>,
    resultVisible: State<Boolean>,
    round: MutableState<PredictionPreviewRound?>,
    stakeSheetRoundId: MutableState<String?>,
    priceChanged: MutableState<Boolean>,
    sheet: MutableState<String?>,
) {
    val now = snapshot.value.nowMillis()
    // A null round leaves nothing to stake on.
    val live = current?.syncTo(now) ?: return
    if (resultVisible.value || snapshot.value.usableQuote(now, live.band, btcMarket) == null) return
    if (!live.canStake || !live.canEnterLiveAt(now)) return
    round.value = live
    // Kept so that confirmation can refuse a stake on a pool that rolled over while the sheet was
    // open.
    stakeSheetRoundId.value = live.roundId?.toString()
    priceChanged.value = false
    sheet.value = "stake"
}

/**
 * Enters the chosen direction with the chosen stake in the round the sheet was opened on. A share
 * price that moved since it was shown only flags priceChanged, so the user confirms again.
 */
internal fun confirmPredictionStake(
    current: PredictionPreviewRound,
    btcMarket: Boolean,
    snapshot: State<PythEthSnapshot>,
    stakeSheetRoundId: State<String?>,
    choice: State<PredictionDirection>,
    priceChanged: MutableState<Boolean>,
    workingLedger: MutableState<PredictionWalletLedger>,
    stake: MutableIntState,
    saveLedger: State<(PredictionWalletLedger, PredictionWalletLedger) -> Boolean>,
    round: MutableState<PredictionPreviewRound?>,
    sheet: MutableState<String?>,
) {
    val now = snapshot.value.nowMillis()
    val live = current.syncTo(now)
    if (snapshot.value.usableQuote(now, live.band, btcMarket) == null) return
    // Refused when the pool rolled over since the sheet was opened.
    if (!live.canStake || !live.canEnterLiveAt(now) || live.roundId?.toString() != stakeSheetRoundId.value) return
    // Example: shown 0.52 and live 0.5215 differ by 0.0015, which is more than 0.001, so the sheet
    // stays open with priceChanged set.
    if (abs(live.sharePrices.get(choice.value) - current.sharePrices.get(choice.value)) > 0.001) {
        priceChanged.value = true
        return
    }
    val next = runCatching {
        // Each attempt gets a fresh random entry id, and the whole-number stake becomes a
        // BigDecimal.
        workingLedger.value.enterLive(UUID.randomUUID().toString(), live, choice.value, BigDecimal.valueOf(stake.intValue.toLong()), now)
    }.getOrNull() ?: return
    if (saveLedger.value(workingLedger.value, next)) {
        workingLedger.value = next
        // The round starts at live.price, the price at this instant.
        round.value = live.start(choice.value, stake.intValue, live.price)
        priceChanged.value = false
        // The sheet closes only after a successful save, so a failed save leaves it open for
        // another try.
        sheet.value = null
    }
}
