/*
 * Runs a live prediction-market detail screen. It keeps a round, a price snapshot and a wallet
 * ledger in Compose state, advances them from background loops, and passes the result to
 * DetailLayer for drawing. With no feed client it replays a shadow feed that starts 72 hours back,
 * feeding quotes into the round until it settles. With a client it steps a 48-hour BTC feed and
 * moves to a new round whenever the clock enters a later 90-second bucket than the round's id.
 * Ledger changes from entries, trade-outs and settlements go to the caller's saveLedger with the
 * old and new ledger and are adopted only when it returns true; the claim and ledger-change
 * callbacks from DetailLayer replace the ledger directly.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixmerio.app.data.PythEthQuote
import com.ixmerio.app.data.PythEthRoundTerms
import com.ixmerio.app.data.PythEthSnapshot
import java.math.BigDecimal
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Composable that owns all round, quote and ledger state for the screen. The two start flags pick
 * which sheet is open at first; startInStakeSheet wins when both are set. Without
 * pythEthFeedClient the screen runs on a simulated shadow replay.
 */
@Composable
fun PredictionMarketScreen(
    onBack: () -> Unit,
    onBalance: () -> Unit,
    startInStakeSheet: Boolean = false,
    bottomEdgeInsetDp: Dp = 16.dp,
    placementMode: GlassPlacementMode = GlassPlacementMode.OverlayBar,
    assets: List<BuyAsset>,
    positions: List<Position>,
    initialWorkingLedger: PredictionWalletLedger = PredictionWalletLedger.Empty,
    saveLedger: (PredictionWalletLedger, PredictionWalletLedger) -> Boolean = { _, _ -> true },
    onSellAsset: (asset: BuyAsset, quantity: Double, sharePrice: Double) -> Boolean = { _, _, _ -> true },
    pythEthFeedClient: PythEthFeedClient? = null,
    startInFortyEightHour: Boolean = false
) {
    // The snapshot's clock is the time every try function and the display round sync to, so the
    // loops must write it before they read a round.
    var snapshot by remember { mutableStateOf(PythEthSnapshot.Empty) }
    var round by remember { mutableStateOf<PredictionPreviewRound?>(null) }
    var clockMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on initialWorkingLedger, so passing a different ledger instance discards local changes
    // and starts again from the new one.
    var workingLedger by remember(initialWorkingLedger) { mutableStateOf(initialWorkingLedger) }
    // Lets save, which the long-lived effects capture, always call the newest saveLedger rather
    // than the one from the first composition.
    val currentSave by rememberUpdatedState(saveLedger)

    // Persists [next] through the caller and adopts it only when the save succeeds.
    fun save(next: PredictionWalletLedger): Boolean {
        // Identity check: if the ledger operation handed back the same instance, nothing changed
        // and the caller is not asked to persist anything.
        if (next === workingLedger) return true
        if (!currentSave(workingLedger, next)) return false
        workingLedger = next
        return true
    }

    // Stake size starts at 50 and is converted to a BigDecimal only when an entry is made.
    var stakeSize by remember { mutableIntStateOf(50) }
    var choice by remember { mutableStateOf(PredictionDirection.Up) }
    // Sheet state is a plain string; "stake" and "fortyEightHour" are the only values the rest of
    // the function tests for, and null means no sheet.
    var sheet by remember {
        mutableStateOf(
            when {
                startInStakeSheet -> "stake"
                startInFortyEightHour -> "fortyEightHour"
                else -> null
            }
        )
    }
    // Ties an open stake sheet to one round, so tryEnterLive refuses an entry once the round id
    // has moved on.
    var stakeSheetRoundId by remember { mutableStateOf<Long?>(null) }
    var settledResult by remember { mutableStateOf<PredictionResultData?>(null) }
    var resultVisible by remember { mutableStateOf(false) }
    var priceChanged by remember { mutableStateOf(false) }
    var liveHistory by remember { mutableStateOf<List<PythEthQuote>>(emptyList()) }
    var feed49h by remember { mutableStateOf<PredictionPriceFeed?>(null) }
    var rolling30m by remember { mutableStateOf<Rolling30mSeries?>(null) }
    // Keyed on feed49h, so replacing the feed clears the old chart ticks.
    var chartTicks by remember(feed49h) { mutableStateOf<List<com.ixmerio.app.data.PredictionPriceTick>>(emptyList()) }

    // Trades out the ledger entry for the current round, but only when a usable quote exists for
    // the round's band and the round allows live trading at the snapshot time. The round state is
    // marked traded out only after the ledger change has been saved.
    fun tryTradeOutLive(current: PredictionPreviewRound, btcMarket: Boolean) {
        val now = snapshot.nowMillis()
        var live = current.syncTo(now)
        val entry = workingLedger.openEntries.firstOrNull { it.poolId == live.roundId }
        if (snapshot.usableQuote(now, live.band, btcMarket) != null && entry != null && live.canTradeLiveAt(now)) {
            // A throwing ledger operation is treated like a refusal: the result becomes null and
            // nothing is saved.
            val tradedOut = runCatching { workingLedger.tradeOutLive(entry.id, live, now) }.getOrNull()
            if (tradedOut != null && save(tradedOut)) {
                live = live.tradeOut()
                round = live
            }
        }
    }

    // Opens the stake sheet for the synced round while no result is showing. When current is null
    // the whole condition fails because canStake is not true, so the 4.0 band fallback only keeps
    // the quote call well-typed.
    fun tryStakeLive(current: PredictionPreviewRound?, btcMarket: Boolean) {
        val now = snapshot.nowMillis()
        val live = current?.syncTo(now)
        if (!resultVisible && snapshot.usableQuote(now, live?.band ?: 4.0, btcMarket) != null && live?.canStake == true && live.canEnterLiveAt(now)) {
            round = live
            stakeSheetRoundId = live.roundId
            priceChanged = false
            sheet = "stake"
        }
    }

    // Places the user's stake. It re-syncs the round and checks the quote, the timing and that the
    // sheet still belongs to this round before touching the ledger.
    fun tryEnterLive(current: PredictionPreviewRound, btcMarket: Boolean) {
        val now = snapshot.nowMillis()
        val live = current.syncTo(now)
        if (snapshot.usableQuote(now, live.band, btcMarket) == null) return
        if (!live.canStake || !live.canEnterLiveAt(now) || live.roundId != stakeSheetRoundId) return
        val acceptedPrice = live.sharePrices[choice]
        val currentPrice = current.sharePrices[choice]
        // If syncing moved the chosen share price by more than 0.001, the entry is held back and
        // the flag shows the "tap again" prompt. The next tap compares against whatever round the
        // state holds by then. For example, 0.52 against 0.5 stops the entry, while 0.5004 lets it
        // through.
        if (abs(acceptedPrice - currentPrice) > 0.001) {
            priceChanged = true
            return
        }
        val next =
            runCatching {
                workingLedger.enterLive(
                    id = UUID.randomUUID().toString(),
                    round = live,
                    direction = choice,
                    stake = BigDecimal.valueOf(stakeSize.toLong()),
                    nowMillis = now
                )
            }.getOrNull()
        if (next != null && save(next)) {
            // The round records the entry only after the ledger save succeeded, so the round and
            // the ledger cannot disagree about an open position.
            round = live.start(choice, stakeSize, live.price)
            priceChanged = false
            sheet = null
        }
    }

    // Shadow mode: with no feed client every price comes from ShadowPythEthFeedClient replays.
    if (pythEthFeedClient == null) {
        // Taken once, so a recomposition neither moves the replay window nor writes a new snapshot.
        val referenceNow = remember { System.currentTimeMillis() }

        LaunchedEffect(Unit) { clockMillis = System.currentTimeMillis() }
        val shadowClient =
            remember {
                // The replay starts 72 hours before the reference time.
                ShadowPythEthFeedClient(
                    startAtMillis = referenceNow - 72 * 60 * 60 * 1000L,
                    nowMillis = { System.currentTimeMillis() }
                )
            }
        val round0 =
            remember(shadowClient) {
                // The pool id is the whole-day index of the reference time. For example, a time
                // 1.5 days after the epoch gives pool 1.
                val pool = Math.floorDiv(referenceNow, 24 * 60 * 60 * 1000L)
                val start = shadowClient.quoteForPool(pool, referenceNow).oracleQuote()
                PredictionPreviewRound.shadow48h(
                    roundId = pool,
                    startQuote = start,
                    nowMillis = referenceNow,
                    bandUsd = shadowClient.bandUsd,
                    forecastSigmaUsd = shadowClient.forecastSigmaUsd
                )
            }
        val initialRound = remember(round0) {
            @Suppress("NAME_SHADOWING")
            var round = round0
            // Ingests eleven hourly quotes, from 11 hours before the reference time (i = 1) up to
            // 1 hour before (i = 11), so the round opens with history already in it.
            for (i in 1..11) {
                val at = referenceNow - (12 - i) * 60 * 60 * 1000L
                round = round.ingest(shadowClient.quoteAt(at).oracleQuote(), at, shortHorizon = false)
            }
            round.syncTo(referenceNow)
        }
        // The first composition hands the replayed round and its clock to the remembered state,
        // which the effects below, tryStakeLive, tryTradeOutLive and tryEnterLive all share.
        if (round == null) {
            round = initialRound
            snapshot = PythEthSnapshot.Shadow(referenceNow)
        }
        // Computed on every composition. If the replayed round has already resolved, its result is
        // settled into the ledger at once, and the caller is asked to save only when settling
        // actually changed the ledger.
        val settledResult48h = initialRound.finalResult()
        var initialWorkingLedger38h = workingLedger
        settledResult48h?.let { result ->
            initialWorkingLedger38h = workingLedger.settle(result)
            if (initialWorkingLedger38h != workingLedger && saveLedger(workingLedger, initialWorkingLedger38h)) {
                workingLedger = initialWorkingLedger38h
            }
        }
        var initialVisible38h = false

        // Replays the same historical window as the chart's shadow client.
        val liveShadowClient =
            remember(shadowClient) {
                // Built with the same start, band, sigma and seed as the chart's client, so both
                // replay identical prices.
                ShadowPythEthFeedClient(
                    startAtMillis = shadowClient.startAtMillis,
                    nowMillis = { System.currentTimeMillis() },
                    bandUsd = shadowClient.bandUsd,
                    forecastSigmaUsd = shadowClient.forecastSigmaUsd,
                    rngSeed = shadowClient.rngSeed
                )
            }
        val liveFeed =
            remember(liveShadowClient) {
                // A 48-hour-window feed over the single token id "nvda", seeded with the quote at
                // the reference time; the replay loop reads quotes from it by the round's source
                // token.
                PredictionPriceFeed(
                    tokenIds = listOf("nvda"),
                    client = liveShadowClient,
                    initialQuotesByTokenId = mapOf("nvda" to liveShadowClient.quoteAt(referenceNow)),
                    windowMode = PredictionPriceWindowMode.FortyEightHour
                )
            }
        // Shared by the replay loop and the wall-clock loop, so a settlement saved by one is not
        // settled again by the other. It starts true when the initial round had already resolved.
        var liveSettlementReported = settledResult48h != null
        // Runs again whenever the open entries change. It only starts the live feed when the
        // current round holds an entry and has not passed settleEndMillis.
        LaunchedEffect(workingLedger.openEntries) {
            val shadowNow = System.currentTimeMillis()
            val current = round ?: return@LaunchedEffect
            if (workingLedger.openEntries.any { it.poolId == current.roundId } && shadowNow < current.settleEndMillis) {
                // Waits for the feed's first round terms and applies them to the round.
                liveFeed.start()
                // Suspends until the feed emits its first round terms.
                val terms = liveFeed.roundTerms.first()
                round = round?.applyLiveTerms(terms)
            }
        }

        // Replay loop, ticking every 80 ms. It publishes a Playing snapshot, runs the feed once,
        // ingests the feed's quote into the round and stops as soon as the synced round has a
        // final result.
        LaunchedEffect(Unit) {
            val loopStart = System.currentTimeMillis()
            var replayAt = shadowClient.startAtMillis
            val tickMillis = 80L
            while (true) {
                // The replay time never passes the shadow client's deadline.
                val shadowNow = minOf(replayAt, shadowClient.shadowDeadlineMillis)
                snapshot = PythEthSnapshot.Playing(shadowNow)
                liveFeed.runOnce(shadowNow)
                val replayed = round ?: break
                val ingested = replayed.ingest(liveFeed.quoteAt(replayed.sourceTokenId, shadowNow).oracleQuote(), shadowNow, shortHorizon = false)
                round = ingested
                val simulated = ingested.syncTo(shadowNow)
                val settled = simulated.finalResult()
                // Settles into the ledger only for a round the user holds an entry in.
                if (!liveSettlementReported && settled != null && workingLedger.openEntries.any { it.poolId == simulated.roundId }) {
                    round = simulated
                    // Reported only once saved; otherwise the wall-clock loop below settles it.
                    liveSettlementReported = save(workingLedger.settle(settled))
                }
                // Any final result ends the replay: the result is stored, marked for showing, and
                // the snapshot goes back to Shadow mode for the wall-clock loop.
                if (settled != null) {
                    settledResult = settled
                    initialVisible38h = true
                    snapshot = PythEthSnapshot.Shadow(shadowNow)
                    break
                }
                round = simulated
                val end = simulated.roundEndMillis
                // Once the replay reaches roundEndMillis it stays there. Otherwise the next replay
                // time is loopStart plus the replayed span divided by 360. The first step after
                // startAtMillis therefore jumps to loopStart, and the next one to loopStart plus
                // 72 h / 360 = 12 minutes, unless the round end comes first.
                replayAt = if (end != null && replayAt >= end) end else minOf(end!!, loopStart + (shadowNow - shadowClient.startAtMillis) / 360)
                delay(tickMillis)
            }
        }
            
        // Wall-clock loop, every 250 ms. It syncs the round to the real time and, when the round
        // resolves, settles it unless the replay loop already did. The loop ends for good if there
        // is no round.
        LaunchedEffect(Unit) {
            while (true) {
                snapshot = PythEthSnapshot.Shadow(System.currentTimeMillis())
                val tick = snapshot.nowMillis()
                val current = round?.syncTo(tick) ?: return@LaunchedEffect
                round = current
                val resolved = current.finalResult(tick)
                if (resolved != null) {
                    if (!liveSettlementReported) {
                        val settled = workingLedger.settle(resolved)
                        if (settled != workingLedger && saveLedger(workingLedger, settled)) {
                            workingLedger = settled
                        }
                    }
                    settledResult = resolved
                    // Only a result for the round on screen is shown. It stays visible for 200 ms,
                    // and meanwhile the round is cleared for the next one and the history is
                    // dropped.
                    if ((initialVisible38h || settledResult?.roundId == current.roundId) && resolved.poolId == current.roundId) {
                        resultVisible = true
                        round = current.clearForNextRound(tick)
                        liveHistory = emptyList()
                        delay(200)
                        resultVisible = false
                        settledResult = null
                        initialVisible38h = false
                    }
                }
                delay(250)
            }
        }
        // Every 250 ms it re-checks the open stake sheet against the synced round, and tries a
        // trade-out whenever the ledger holds an entry in the current round. A null round ends the
        // loop.
        LaunchedEffect(Unit) {
            while (true) {
                if (sheet == "stake") tryStakeLive(round, true)
                if (workingLedger.openEntries.any { it.poolId == round?.roundId }) tryTradeOutLive(round ?: return@LaunchedEffect, true)
                delay(250)
            }
        }
    } else {
        // Feed mode: prices come from pythEthFeedClient through a BTC feed using Pool30m
        // references.
        LaunchedEffect(Unit) { clockMillis = System.currentTimeMillis() }

        var step49h by remember { mutableStateOf<PredictionPriceStep?>(null) }
        LaunchedEffect(Unit) {
            // Restores the persisted 30m rolling series before the first round.
            rolling30mLoad()?.let { rolling30m = it }
            // Each pass builds a new rolling series, feed and warmed round from the current time,
            // then steps until that round has a final result.
            while (true) {
                val loopStart = System.currentTimeMillis()
                val firstAt = loopStart
                snapshot = PythEthSnapshot.Shadow(firstAt)
                val rolling = Rolling30mSeries().also { it.seedFrom(pythEthFeedClient, firstAt) }
                rolling30m = rolling
                val feed = PredictionPriceFeed(
                    tokenIds = listOf("btc"),
                    client = pythEthFeedClient,
                    initialQuotesByTokenId = mapOf("btc" to pythEthFeedClient.quoteAt(firstAt)),
                    referenceMode = PredictionPriceReferenceMode.Pool30m,
                    windowMode = PredictionPriceWindowMode.FortyEightHour
                )
                feed49h = feed
                val startStep = runCatching { feed.startStep(now = firstAt) }.getOrNull()
                step49h = startStep
                // The round stays null when the start step fails; the screen then shows its
                // loading state.
                round = startStep?.let { step ->
                    val terms = runCatching { pythEthFeedClient.roundTermsAt(step.now) }.getOrNull()
                    warmedPredictionRound(PythEthSnapshot.Shadow(step.now), terms, btcMarket = true)
                }
                liveHistory = feed.chartTicks("btc", limit = 8)
                while (step49h != null && round?.finalResult(step49h!!.now) == null) {
                    val current = step49h ?: break
                    // Advances playback by one hour per 1080 ms of wall time, capped at the current time.
                    val hoursAhead = maxOf(1L, (System.currentTimeMillis() - loopStart) / 1080L)
                    val live = System.currentTimeMillis()
                    var latest = current
                    val target = minOf(live, firstAt + hoursAhead * 60L * 60L * 1000L).coerceAtMost(live)
                    // Catches up step by step to the target and ingests each step's quote. It
                    // stops early when the feed has no further step.
                    while (step49h != null && latest.now < target) {
                        latest = feed.stepAfter(latest, PredictionPriceWindowMode.FortyEightHour, PredictionPriceReferenceMode.Pool30m) ?: break
                        step49h = latest
                        round = round?.ingest(latest.quote.oracleQuote(), latest.now, shortHorizon = false)
                    }
                    snapshot = PythEthSnapshot.Shadow(latest.now)
                    // The rolling series is fed the duel trade quote when the step has one,
                    // otherwise the plain quote.
                    val fed = latest.duelTradeQuote() ?: latest.quote
                    // Feeds the 30m rolling series and saves it when the ingest reports a change.
                    rolling30m?.let { series -> if (series.ingest(latest.now, fed)) rolling30mSave(series) }
                    if (round != null) {
                        chartTicks = feed.chartTicks("btc", limit = 10)
                    }
                    delay(16L)
                }
                // A start step that failed skips the inner loop, so the retry waits a beat instead
                // of spinning.
                if (startStep == null) delay(250L)
            }
        }
        // Round rollover loop, every 250 ms. Rounds are numbered by 90-second buckets. For
        // example, at tick 185 000 the bucket is 2, so a round with id 1 is replaced, and its
        // successor is warmed with terms and a start step taken at 181 000, one second into the
        // bucket.
        LaunchedEffect(Unit) {
            while (true) {
                val tick = System.currentTimeMillis()
                snapshot = PythEthSnapshot.Shadow(tick)
                round?.let { current ->
                    val synced = Math.floorDiv(tick, 90_000L)
                    if (current.roundId < synced) {
                        val nextRoundStart = synced * 90_000L
                        val feed = feed49h
                        val nextTerms = runCatching { pythEthFeedClient.roundTermsAt(nextRoundStart + 1_000L) }.getOrNull()
                        var next = if (feed == null || nextTerms == null) null else {
                            val warmed = runCatching { feed.startStep(now = nextRoundStart + 1_000L) }.getOrNull()
                            step49h = warmed
                            warmed?.let { warmedPredictionRound(PythEthSnapshot.Shadow(it.now), nextTerms, btcMarket = true) }
                        }
                        // If the terms or the start step can't be had, the current round is
                        // cleared for the next one instead.
                        round = next ?: current.clearForNextRound(tick)
                        chartTicks = feed49h?.chartTicks("btc", limit = 8).orEmpty()
                    }
                    val settled = settledResult
                    // A stored result for the round on screen clears it and hides the result.
                    if (settled != null && settled.poolId == round?.roundId) {
                        round = round?.clearForNextRound(tick)
                        chartTicks = feed49h?.chartTicks("btc", limit = 8).orEmpty()
                        resultVisible = false
                        settledResult = null
                    }
                }
                if (workingLedger.openEntries.any { entry -> entry.poolId == round?.roundId }) tryTradeOutLive(round ?: return@LaunchedEffect, true)
                delay(250)
            }
        }
    }

    // Until some loop sets a round, the screen shows a loading label and returns early. The
    // effects above have already been launched, so the state keeps filling in.
    val rawRound = round ?: run {
        Box(Modifier.fillMaxSize()) {
            MarketDetailChrome(onBack = onBack)
            Text("loading", color = Color.White, modifier = Modifier.align(Alignment.Center))
        }
        return
    }
    val cachedRound = rawRound
    // Everything drawn uses the round synced to the snapshot clock, not the stored round.
    val displayRound = cachedRound.syncTo(snapshot.nowMillis())
    val quote = snapshot.usableQuote(
        nowMillis = snapshot.nowMillis(),
        bandUsd = displayRound.band,
        btcMarket = true
    )
    val roundResult = resultVisible
    val settledRound = settledResult
    val localHistory = liveHistory
    val priceChange = priceChanged
    val showingStakeSheet = sheet == "stake"
    val showingFortyEightHour = sheet == "fortyEightHour"

    // On leaving the screen, an open entry in the current round is traded out if the round still
    // allows it, and is saved through the same save path.
    DisposableEffect(Unit) {
        onDispose {
            val now = snapshot.nowMillis()
            val closingRound = round ?: return@onDispose
            val entry = workingLedger.openEntries.firstOrNull { it.poolId == closingRound.roundId }
            if (entry != null && closingRound.canTradeOut(now)) {
                val tradedOut = runCatching { workingLedger.tradeOutLive(entry.id, closingRound, now) }.getOrNull()
                if (tradedOut != null && save(tradedOut)) round = closingRound.tradeOut()
            }
        }
    }
    // Entries in the current round are valued by the round. Entries in any other pool are shown at
    // their entry price with no shares and no value, so pnl is minus the stake; a stake of 50
    // shows -50.
    fun positionSnapshots(): List<PredictionPosition> =
        workingLedger.openEntries.mapNotNull { entry ->
            if (entry.poolId == round?.roundId) {
                round?.position(entry.direction, entry.stake, entry.price)
            } else {
                PredictionPosition(
                    token = entry.poolId.shortAssetId(),
                    direction = entry.direction,
                    stake = entry.stake,
                    entry = entry.price,
                    shares = 0.0,
                    current = entry.price,
                    value = BigDecimal.ZERO,
                    pnl = BigDecimal.ZERO.subtract(entry.stake)
                )
            }
        }
    // Settles open entries at a derived true price and returns the resulting trade-out claim
    // count. The lambda returns null, leaving a pool out, unless it is the current round and that
    // round can be traded out now.
    fun positionClaims(borrowedCash: BigDecimal): Int = workingLedger.settleAtTrueValue(borrowedCash) { poolId ->
        if (poolId != round?.roundId || round?.canTradeOut(snapshot.nowMillis()) != true) return@settleAtTrueValue null
        val trueRound = PredictionPreviewRound.finalRound(
            roundId = poolId,
            startedAtMillis = round?.startedAtMillis ?: snapshot.nowMillis(),
            soloSeed = null,
            duelSeed = null,
            startPool = round?.startPool ?: 0.0,
            duelAccepted = false,
            finalPrice = round?.price ?: snapshot.nowMillis().toDouble(),
            price30mAgo = round?.price30mAgo ?: snapshot.nowMillis().toDouble()
        )
        trueRound.toPoolResult().derivedTruthPrice()
    }.tradeOutClaims

    val entryAmount = choice
    // Uses 0.5 when the round has no price for the chosen direction. The percent label is price
    // over entry price times 100, clamped at zero; for example, 0.3 against 0.5 shows 60.
    val entryPrice = displayRound.sharePrices[entryAmount] ?: 0.5
    val market = Market(
        id = displayRound.roundId.toString(),
        directionLabel = "long",
        asset = "₿",
        assetName = "Bitcoin",
        assetId = "btc",
        target = "$${displayRound.startPool.comma2()}",
        percent = ((displayRound.price / entryPrice) * 100).coerceAtLeast(0.0).formatPercent(),
        expiry = currentExpiryLabel(clockMillis),
        volume = "$${displayRound.pool.comma0()}",
        brandColor = Color(0xFFFFD65A),
        trendUp = displayRound.sourceRoundDirection() == PredictionDirection.Up,
        sparkline = if (localHistory.isNotEmpty()) {
            sparklinePoints(localHistory.map { it.priceUsd.toDouble() }, cachedRound.startPrice)
        } else {
            // Prefers the display round's sparkline when it has at least 8 points, otherwise uses
            // the stored round's.
            displayRound.sparkline.toTypedArray().takeIf { it.size >= 8 }?.toList() ?: cachedRound.sparkline.toTypedArray().toList()
        },
        priceChange = if (priceChange) "tap again to accept the new price" else null,
        predictionPosition = positionSnapshots().firstOrNull()
    )

    // The stake key includes the round id, so a new round gives a new sheet key. A stake sheet
    // without a recorded round id gives no key.
    val sheetKey = if (showingFortyEightHour) {
        "fortyEightHour"
    } else if (showingStakeSheet) {
        val id = stakeSheetRoundId
        if (id != null) "stake:$id" else null
    } else {
        null
    }
    // Pending trade-out claims take precedence over settlement claims in the claim display.
    val claimDisplay = if (workingLedger.tradeOutClaims > 0) workingLedger.tradeOutClaims else workingLedger.settlementClaims
    DetailLayer(
        detailMarket = market,
        onDetailGone = {},
        onBuy = {},
        onSell = {},
        onBack = onBack,
        licensedCash = BigDecimal("10000.00"),
        liquidCash = workingLedger.availableCash,
        hasBtcPosition = false,
        liquidBtcQuantity = 0.0,
        positionSnapshots = positionSnapshots(),
        tradeOutClaims = claimDisplay,
        positionClaims = ::positionClaims,
        pythEthSnapshot = snapshot,
        predictionRound = displayRound,
        predictionQuote = quote,
        fundAvailable = workingLedger.availableCash,
        placementMode = placementMode,
        bottomEdgeInsetDp = bottomEdgeInsetDp,
        onboardingMotionLocked = startInFortyEightHour,
        predictionForty8hChart = startInFortyEightHour,
        assets = assets,
        sheetKey = sheetKey,
        onCloseSheet = { sheet = null },
        onDismissResult = {
            sheet = null
            onBalance()
        },
        fortyEightHourSummary = rollingWalletSummary(
            ledger = workingLedger,
            liveRound = round,
            snapshot = snapshot,
            completedCount = feed49h?.completedRoundCount() ?: 0,
            grossBooked = workingLedger.grossHouseCreditsClaims,
            scheduledSettlements = feed49h?.pendingDuelRoundTerms()
                ?.map { term ->
                    ScheduledUsdcTransfer(
                        roundId = term.poolId,
                        settlesAtMillis = term.settleTimestampMillis,
                        direction = if (randomUniform("settle:${term.poolId}", status = "pending") % 4 == 0L) {
                            WalletFlow.Return
                        } else {
                            WalletFlow.Loss
                        }
                    )
                }
                ?.takeLast(4)
                .orEmpty(),
            rolling30m = rolling30m,
            chartTicks = chartTicks
        ),
        onStakeSizeChange = { stakeSize = it },
        onPlacePrediction = { tryEnterLive(round ?: return@DetailLayer, true) },
        onTradeOutPrediction = {
            val claims = workingLedger.tradeOutClaims
            val confirmed = workingLedger.confirmTradeOutClaims()
            // Confirmed claims are saved against the ledger they replace, and adopted only once saved.
            if (claims > 0) save(confirmed) else workingLedger = confirmed
        },
        onPredictionChoiceChange = { choice = it },
        predictionStakeMode = if (showingStakeSheet) PredictionStakeMode.Live else PredictionStakeMode.None,
        predictionResult = if (roundResult && showingStakeSheet) settledRound else null,
        predictionHistoryPrices = localHistory.map { it.priceUsd.toDouble() },
        predictionStakeSize = stakeSize,
        predictionChoice = choice,
        predictionWorkingLedger = workingLedger,
        predictionGuidedPrimaryEnabled = false,
        predictionGuidedBonusClaimArmed = true,
        predictionPriceChanged = priceChange,
        onClaimSettlements = { workingLedger = workingLedger.confirmSettlementClaims() },
        onPredictionLedgerChange = { workingLedger = it },
        assetAvgNetWorth = supportedAssetAvgNetWorth(positions, assets)
    )
}
