/*
 * Runs a once-per-second loop, for as long as the scope is active, that keeps a wallet ledger in
 * step with 90-second prediction pools. Each tick moves the ledger to the current pool, then
 * settles live entries whose pool has ended or cancels them, and finally builds and publishes a
 * preview round for the current pool. The working ledger is replaced only after the save callback
 * accepts it. The snapshot clock, the round, the result and the sheet are shared with the caller
 * through Compose state.
 */
package com.ixmerio.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.ixmerio.app.data.PredictionPythFeedSession
import com.ixmerio.app.data.PythEthRoundTerms
import com.ixmerio.app.data.PythEthSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Returns only when the scope stops being active or is cancelled. It needs a snapshot that reports
 * server time before it does any work.
 */
internal suspend fun CoroutineScope.settlePredictionPools(
    marketSymbol: String,
    marketFeed: PredictionPythFeedSession,
    btcMarket: Boolean,
    snapshotState: MutableState<PythEthSnapshot>,
    workingLedgerState: MutableState<PredictionWalletLedger>,
    saveLedger: State<(PredictionWalletLedger, PredictionWalletLedger) -> Boolean>,
    roundState: MutableState<PredictionPreviewRound?>,
    settledResultState: MutableState<PredictionResultData?>,
    resultVisibleState: MutableState<Boolean>,
    sheetState: MutableState<String?>,
) {
    // Each read of the delegate reads the state's current value, so later nowMillis calls see the
    // newest snapshot.
    val snapshot by snapshotState
    var workingLedger by workingLedgerState

    // Persists the next ledger and makes it the working one when the save succeeds.
    fun save(next: PredictionWalletLedger): Boolean {
        // The lambda is read from State on every call, so the newest callback gets both the
        // previous and the proposed ledger.
        val saved = saveLedger.value(workingLedger, next)
        if (saved) workingLedger = next
        return saved
    }

    // Fetches the quote at a pool boundary; null when it is unavailable or not a valid boundary quote.
    suspend fun boundary(
        session: PredictionPythFeedSession,
        timestamp: Long,
        bandUsd: Double,
        entryBtcMarket: Boolean,
    ): PredictionOracleQuote? = try {
        val quote = session.client.boundary(timestamp).oracleQuote()
        // Quotes that fail the boundary check for this timestamp, band and market count as
        // unavailable.
        if (quote.isBoundaryQuote(timestamp, bandUsd, entryBtcMarket)) quote else null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    while (isActive) {
        // Without server time the pool arithmetic would use an untrusted clock, so the tick is
        // skipped and retried a second later.
        if (!snapshot.hasServerTime) {
            delay(1_000)
            continue
        }
        var nowMillis = snapshot.nowMillis()
        // A ledger that cannot advance is left as it is; only a successful advance is saved.
        runCatching { workingLedger.advanceToPool(nowMillis) }
            .getOrNull()
            ?.let { advanced -> save(advanced) }

        // Pools last 90 seconds; settle every live pool that has already ended.
        workingLedger.openEntries
            .filter { entry ->
                entry.isLive &&
                    (entry.poolId + 1L) * 90_000L <= nowMillis
            }
            .groupBy { it.poolId }
            .forEach { (poolId, entries) ->
                val bandUsd = entries.first().bandUsd
                // Every entry in a pool group is checked against the first entry's band and market
                // flag.
                val entryBtcMarket = entries.first().btcMarket
                // The boundary is passed in seconds: for pool 10 it is (10+1)*90 = 990, which
                // matches the 990,000 ms end used in the filter above.
                val settlementQuote = boundary(
                    marketFeed,
                    (poolId + 1L) * 90L,
                    bandUsd,
                    entryBtcMarket,
                )
                // The clock is read again because the boundary fetch may have taken time.
                nowMillis = snapshot.nowMillis()
                var settled = false
                if (settlementQuote != null) {
                    val quotedSettlement = runCatching {
                        workingLedger.settleLivePool(poolId, settlementQuote, nowMillis)
                    }.getOrNull()
                    // A pool counts as settled only when the settled ledger has also been saved;
                    // otherwise it falls through to cancellation.
                    if (quotedSettlement != null && save(quotedSettlement)) {
                        settled = true
                        // The last entry of the pool supplies the direction, stake and terms shown
                        // in the result.
                        val currentEntry = entries.last()
                        val anchor = currentEntry.anchorOracleQuote
                        if (anchor != null) {
                            val settledRound = runCatching {
                                // The visible preview round is reused only if it matches this
                                // pool's id, band, sigma and anchor; otherwise a round is rebuilt
                                // from the entry's anchor.
                                val round = roundState.value?.takeIf {
                                    it.roundId == poolId &&
                                        it.band == currentEntry.bandUsd &&
                                        it.forecastSigmaUsd == currentEntry.forecastSigmaUsd &&
                                        it.anchorOracleQuote == anchor
                                } ?: PredictionPreviewRound.liveForPool(
                                    poolId = poolId,
                                    anchorQuote = anchor,
                                    nowMillis = nowMillis,
                                    bandUsd = currentEntry.bandUsd,
                                    forecastSigmaUsd = currentEntry.forecastSigmaUsd,
                                    allowWatchOnlyAnchor = currentEntry.btcMarket,
                                )
                                round.settleLive(settlementQuote, nowMillis)
                            }.getOrNull()

                            if (settledRound != null) {
                                // A win means the settled outcome equals the direction the entry
                                // picked.
                                val won = settledRound.outcome == currentEntry.direction
                                settledResultState.value = PredictionResultData(
                                    direction = currentEntry.direction,
                                    stake = currentEntry.stakeUsd.toInt(),
                                    anchor = settledRound.anchor,
                                    finalPrice = settledRound.price,
                                    band = settledRound.band,
                                    won = won,
                                    finishedAtMillis = (poolId + 1L) * 90_000L,
                                    priceHistory = settledRound.points,
                                    payoutUsd = if (won) {
                                        // A win pays the quoted winning payout fixed on the entry,
                                        // and a loss pays 0.0.
                                        currentEntry.quotedWinningPayoutUsd.toDouble()
                                    } else {
                                        0.0
                                    },
                                    marketSymbol = marketSymbol,
                                )
                                // The result is shown only when the round itself settled; a ledger
                                // settled without an anchor updates no result.
                                resultVisibleState.value = true
                            }
                        }
                    }
                }
                // A missing quote, a settlement that throws and a rejected save all lead to
                // cancelling the pool.
                if (!settled) {
                    val cancelled = runCatching {
                        workingLedger.cancelLivePool(
                            poolId = poolId,
                            nowMillis = nowMillis,
                        )
                    }.getOrNull()
                    // If cancelling or saving fails, the entries stay open and the pool matches
                    // the ended-pool filter again on the next tick.
                    if (cancelled != null) {
                        save(cancelled)
                    }
                }
            }

        nowMillis = snapshot.nowMillis()
        // floorDiv gives the 90-second pool index, for example 1,000,000 ms falls in pool 11.
        val currentPoolId = Math.floorDiv(nowMillis, 90_000L)
        // A round already published for this pool is left alone until the pool changes.
        if (roundState.value?.roundId == currentPoolId) {
            delay(1_000)
            continue
        }

        val entry = workingLedger.openEntries.firstOrNull {
            it.poolId == currentPoolId && it.isLive
        }
        // Saved terms apply only while the ledger's current pool is this pool.
        val savedRoundTerms = workingLedger.currentLivePoolTerms
            ?.takeIf { workingLedger.currentPoolId == currentPoolId }
        var liveRoundTerms: PythEthRoundTerms? = null
        // The feed is asked for terms only when neither an open entry nor saved terms can supply
        // them.
        if (entry == null && savedRoundTerms == null) {
            liveRoundTerms = try {
                marketFeed.roundTerms(currentPoolId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        }
        // Each term is taken first from the open entry, then from the saved terms, then from
        // freshly fetched terms.
        val liveRoundAnchor = entry?.anchorOracleQuote
            ?: savedRoundTerms?.anchorOracleQuote
            ?: liveRoundTerms?.anchor?.let { anchor -> anchor.oracleQuote() }
        val liveRoundBand = entry?.bandUsd
            ?: savedRoundTerms?.bandUsd
            ?: liveRoundTerms?.bandUsd?.toDouble()
        val liveRoundSigma = entry?.forecastSigmaUsd
            ?: savedRoundTerms?.forecastSigmaUsd
            ?: liveRoundTerms?.forecastSigmaUsd?.toDouble()
        // With no entry or saved terms, the market flag passed in to this function is used.
        val liveRoundBtcMarket = entry?.btcMarket
            ?: savedRoundTerms?.btcMarket
            ?: btcMarket
        // The pool is checked again because the terms fetch may have run past the pool's end, and
        // a round for an ended pool must not be published.
        if (
            liveRoundAnchor != null &&
            liveRoundBand != null &&
            Math.floorDiv(snapshot.nowMillis(), 90_000L) == currentPoolId
        ) {
            var liveRound = runCatching {
                PredictionPreviewRound.liveForPool(
                    poolId = currentPoolId,
                    anchorQuote = liveRoundAnchor,
                    nowMillis = snapshot.nowMillis(),
                    bandUsd = liveRoundBand,
                    forecastSigmaUsd = liveRoundSigma,
                    allowWatchOnlyAnchor = liveRoundBtcMarket,
                )
            }.getOrNull()
            // The BTC market takes only a fresh quote; other markets take a usable quote within
            // the round's band.
            val activeQuote = if (btcMarket) {
                snapshot.freshQuote()
            } else {
                snapshot.usableQuote(bandUsd = liveRoundBand)
            }
            if (liveRound != null && activeQuote != null) {
                liveRound = liveRound.ingest(
                    quote = activeQuote.oracleQuote(),
                    nowMillis = snapshot.nowMillis(),
                    allowWatchOnlyObservation = btcMarket,
                )
            }
            if (liveRound != null) {
                // The user's own entry price, quote, direction and stake are laid over the preview
                // so the round shows their position.
                if (entry != null) {
                    liveRound = liveRound.copy(
                        entryPrice = entry.entryPriceUsd.toDouble(),
                        entryQuote = entry.entryQuote.toDouble(),
                        direction = entry.direction,
                        stake = entry.stakeUsd.intValueExact(),
                    )
                }
                // Publishing a round closes the stake sheet if it is open.
                roundState.value = liveRound
                if (sheetState.value == "stake") sheetState.value = null
            }
        }

        // This one-second wait sets the pace of the loop.
        delay(1_000)
    }
}
