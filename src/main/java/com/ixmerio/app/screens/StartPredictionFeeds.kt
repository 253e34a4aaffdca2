/*
 * Starts three coroutines in the receiver scope that keep a prediction screen's shared state
 * moving. The first collects feed snapshots, storing each one, folding fresh quotes into a capped
 * history and feeding a quote to the current round. The second ticks every 250 ms, setting the
 * clock from the latest stored snapshot and syncing the round to it. The third hands the same
 * states to settlePredictionPools. More than one of them writes the round state, and all three
 * stop when the scope is cancelled.
 */
package com.ixmerio.app.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixmerio.app.data.PredictionPythFeedSession
import com.ixmerio.app.data.PythEthQuote
import com.ixmerio.app.data.PythEthSnapshot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal fun CoroutineScope.startPredictionFeeds(
    marketFeed: PredictionPythFeedSession,
    btcMarket: Boolean,
    snapshot: MutableState<PythEthSnapshot>,
    liveHistory: MutableState<List<PythEthQuote>>,
    round: MutableState<PredictionPreviewRound?>,
    clockMillis: MutableLongState,
    marketSymbol: String,
    workingLedger: MutableState<PredictionWalletLedger>,
    saveLedger: State<(PredictionWalletLedger, PredictionWalletLedger) -> Boolean>,
    settledResult: MutableState<PredictionResultData?>,
    resultVisible: MutableState<Boolean>,
    sheet: MutableState<String?>
) {
    launch {
        marketFeed.snapshots.collect { liveSnapshot ->
            snapshot.writeSnapshot(liveSnapshot)
            val now = liveSnapshot.nowMillis()
            val freshQuote = liveSnapshot.freshQuote(now)
            if (freshQuote != null) {
                // Keep the last two minutes of quotes; a quote with the same publish time replaces the last one.
                val cutoff = now / 1000L - 120L
                val withoutExpired = liveHistory.readLiveHistory().filter { quote ->
                    quote.publishTime >= cutoff
                }
                // A fresh quote older than the newest kept one is ignored, so the history stays in
                // publish order as long as it already was.
                val updated = when {
                    withoutExpired.lastOrNull()?.publishTime == null ||
                        withoutExpired.last().publishTime < freshQuote.publishTime ->
                        withoutExpired + freshQuote
                    withoutExpired.lastOrNull()?.publishTime == freshQuote.publishTime ->
                        withoutExpired.dropLast(1) + freshQuote
                    else -> withoutExpired
                }
                // Keeps only the newest 180 quotes even if more fall inside the window.
                liveHistory.writeLiveHistory(updated.takeLast(180))
            }
            val dynamicQuote =
                if (btcMarket) liveSnapshot.freshQuote(now)
                else {
                    // Non-BTC markets need a quote usable within the round's band, falling back to
                    // 4.0 while no round exists.
                    val band = round.readRound()?.band ?: 4.0
                    liveSnapshot.usableQuote(now, band)
                }
            if (dynamicQuote != null) {
                // With no round, ingest is skipped and null is written back; only BTC markets
                // allow watch-only observations.
                round.writeRound(
                    round.readRound()?.ingest(
                        quote = dynamicQuote.oracleQuote(),
                        nowMillis = now,
                        allowWatchOnlyObservation = btcMarket
                    )
                )
            }
        }
    }
    launch {
        while (isActive) {
            // The clock follows the last snapshot the collector stored, not the device clock.
            clockMillis.writeClockMillis(snapshot.readSnapshot().nowMillis())
            round.writeRound(round.readRound()?.syncTo(clockMillis.readClockMillis()))
            delay(250)
        }
    }
    launch {
        settlePredictionPools(
            marketSymbol = marketSymbol,
            marketFeed = marketFeed,
            btcMarket = btcMarket,
            snapshotState = snapshot,
            workingLedgerState = workingLedger,
            saveLedger = saveLedger,
            roundState = round,
            settledResultState = settledResult,
            resultVisibleState = resultVisible,
            sheetState = sheet
        )
    }
}

private fun MutableState<PythEthSnapshot>.readSnapshot(): PythEthSnapshot = value

private fun MutableState<PythEthSnapshot>.writeSnapshot(next: PythEthSnapshot) {
    value = next
}

private fun MutableState<List<PythEthQuote>>.readLiveHistory(): List<PythEthQuote> = value

private fun MutableState<List<PythEthQuote>>.writeLiveHistory(next: List<PythEthQuote>) {
    value = next
}

private fun MutableState<PredictionPreviewRound?>.readRound(): PredictionPreviewRound? = value

private fun MutableState<PredictionPreviewRound?>.writeRound(next: PredictionPreviewRound?) {
    value = next
}

private fun MutableLongState.readClockMillis(): Long = longValue

private fun MutableLongState.writeClockMillis(next: Long) {
    longValue = next
}
