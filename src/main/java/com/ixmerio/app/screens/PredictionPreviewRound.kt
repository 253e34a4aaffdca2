/*
 * Models one 90-second prediction round as an immutable value: every step returns a new copy. With
 * no roundId the round is a local simulation stepped by advance. With a roundId but no anchor
 * oracle quote, its prices come from a fixed function of epoch time and syncTo rebuilds them. With
 * an anchor oracle quote the round is live: ingest feeds it and only settleLive closes it. Share
 * prices for ABOVE, AROUND and BELOW the anchor ± band come from a normal approximation that
 * narrows as time runs out, and start and tradeOut open and clear a position at those prices.
 */
package com.ixmerio.app.screens

import java.math.BigDecimal
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * roundId counts 90-second pools since the epoch, so pool n starts at epoch second n * 90.
 * elapsedMillis is the finer clock that live and shared rounds use; elapsed is its whole-second
 * part.
 */
data class PredictionPreviewRound(
    val anchor: Double,
    val points: List<PredictionPricePoint>,
    val elapsed: Int,
    val direction: PredictionDirection? = null,
    val stake: Int = 5,
    val settled: Boolean = false,
    val priceOrigin: Double = anchor,
    val started: Boolean = false,
    val roundId: Long? = null,
    val elapsedMillis: Int = elapsed * 1_000,
    val entryPrice: Double? = null,
    val entryQuote: Double? = null,
    val anchorOracleQuote: PredictionOracleQuote? = null,
    val latestOracleQuote: PredictionOracleQuote? = null,
    val btcMarket: Boolean = false,
    val bandUsd: Double = BAND,
    val forecastSigmaUsd: Double? = null
) {
    init {
        // The anchor must be a positive, finite price, because every band, quote and outcome is
        // measured from it.
        require(anchor.isFinite() && anchor > 0.0)
        // stripTrailingZeros().scale() <= 2 allows at most two decimal places, so 4.0 and 0.25
        // pass but 0.005 fails.
        require(
            bandUsd.isFinite() &&
                bandUsd > 0.0 &&
                bandUsd < anchor &&
                BigDecimal.valueOf(bandUsd).stripTrailingZeros().scale() <= 2
        ) {
            "Prediction band must be a positive cent amount below the market anchor"
        }
        // The band range is only enforced when btcMarket is set, which liveForPool does when it
        // accepts a watch-only anchor.
        if (btcMarket) {
            require(bandUsd in BTC_MIN_BAND_USD..BTC_MAX_BAND_USD) {
                "BTC prediction band is outside the supported range"
            }
        }
        // A null forecast is allowed and means sharePricesFor falls back to bandUsd as the
        // volatility scale.
        forecastSigmaUsd?.let { sigma ->
            require(sigma.isFinite() && sigma > 0.0 && sigma <= MAX_FORECAST_SIGMA_USD) {
                "Prediction volatility forecast must be positive and finite"
            }
        }
    }

    val isLive: Boolean get() = anchorOracleQuote != null
    val price: Double get() = points.last().price
    /**
     * Before start both remaining values report the full duration, so an idle round prices as if
     * no time had passed.
     */
    val remaining: Int get() = if (started) (DURATION - elapsed).coerceAtLeast(0) else DURATION
    val remainingMillis: Int
        get() = if (started) {
            (DURATION_MILLIS.toInt() - elapsedMillis).coerceAtLeast(0)
        } else {
            DURATION_MILLIS.toInt()
        }
    val band: Double get() = bandUsd
    /**
     * A live round also stops running once its millisecond clock hits zero, even before settleLive
     * marks it settled.
     */
    val running: Boolean get() = started && !settled && (!isLive || remainingMillis > 0)
    val active: Boolean get() = direction != null && !settled
    /**
     * Live rounds reuse canEnterLiveAt with a clock rebuilt from the pool start and elapsedMillis,
     * so staking follows the round's own synced time rather than the wall clock.
     */
    val canStake: Boolean
        get() = !active && !settled && (!isLive || canEnterLiveAt(clockMillis))
    private val clockMillis: Long
        get() = (roundId ?: 0L) * DURATION_MILLIS + elapsedMillis.toLong()

    val openingReportExecutable: Boolean
        get() {
            // Returns false unless the round has both a pool and an opening quote, and it checks
            // that quote against the pool's start second.
            val poolId = roundId ?: return false
            val anchorQuote = anchorOracleQuote ?: return false
            return anchorQuote.isBoundaryQuote(
                poolId * DURATION.toLong(),
                bandUsd,
                btcMarket
            )
        }

    fun canTradeLiveAt(nowMillis: Long): Boolean {
        if (!isLive || settled) return false
        // floorDiv keeps the pool index correct for negative millis; the round can trade only
        // while now lies in its own pool.
        val currentPoolId = Math.floorDiv(nowMillis, DURATION_MILLIS)
        return roundId == currentPoolId &&
            openingReportExecutable &&
            latestOracleQuote?.isUsableAt(nowMillis, bandUsd, btcMarket) == true
    }

    fun canEnterLiveAt(nowMillis: Long): Boolean {
        if (!canTradeLiveAt(nowMillis)) return false
        // Entry runs from 2 s after the pool start up to, but not including, 45 s. For roundId 100
        // the pool starts at 9,000,000 ms, so entry is open for 9,002,000 ≤ now < 9,045,000.
        val poolStart = (roundId ?: return false) * DURATION_MILLIS
        return nowMillis >= poolStart + ENTRY_OPEN_DELAY_MILLIS &&
            nowMillis < poolStart + ENTRY_WINDOW_MILLIS
    }

    val outcome: PredictionDirection get() = outcomeFor(anchor)
    /**
     * These are null until a direction is chosen, so a round with no position has no outcome or
     * value to show.
     */
    val positionOutcome: PredictionDirection? get() = direction?.let { outcome }
    val currentQuote: Double? get() = direction?.let { dir -> entryQuote?.let { quoteFor(dir) } }

    /**
     * Scales the stake by how far the chosen outcome's quote has moved since entry. A stake of 5
     * entered at 0.25 and now quoted 0.50 is worth 10.0.
     */
    val positionValue: Double?
        get() = currentQuote?.let { current ->
            entryQuote?.takeIf { it.isFinite() && it > 0.0 }?.let { stake * (current / it) }
        }

    /**
     * The comparisons are strict, so a price exactly on anchor ± band still counts as AROUND.
     */
    private fun outcomeFor(referencePrice: Double): PredictionDirection = when {
        price > referencePrice + band -> PredictionDirection.ABOVE
        price < referencePrice - band -> PredictionDirection.BELOW
        else -> PredictionDirection.AROUND
    }

    val sharePrices: PredictionSharePrices get() = sharePricesFor(anchor)

    fun quoteFor(direction: PredictionDirection, referencePrice: Double = anchor): Double =
        sharePricesFor(referencePrice).get(direction)

    private fun sharePricesFor(referencePrice: Double): PredictionSharePrices {
        // A finished round pays 1 on the winning outcome and 0 on the others. A simulated round
        // counts as finished once its timer reaches zero, but a live round keeps pricing until
        // settleLive.
        if (settled || (!isLive && remainingMillis == 0)) return settledQuotes(referencePrice)
        // The oracle's confidence widens the spread when it exceeds the time-based term; the
        // latest quote is preferred over the opening one.
        val liveUncertainty = latestOracleQuote?.confidenceUsd ?: anchorOracleQuote?.confidenceUsd ?: 0.0
        // Uncertainty shrinks with the square root of the time left. The value is clamped to at
        // least 1 ms and MIN_UNCERTAINTY, so the division below never hits zero.
        val diffusiveUncertainty = (forecastSigmaUsd ?: bandUsd) *
            sqrt(remainingMillis.coerceAtLeast(1).toDouble() / DURATION_MILLIS.toDouble())
        val uncertainty = max(MIN_UNCERTAINTY, max(liveUncertainty, diffusiveUncertainty))
        // Each tail probability is squeezed into 0.02..0.96, so no live outcome is ever quoted at
        // zero.
        val above = (1.0 - standardNormalCdf((referencePrice + band - price) / uncertainty))
            .let { QUOTE_FLOOR + 0.94 * it }
        val below = standardNormalCdf((referencePrice - band - price) / uncertainty)
            .let { QUOTE_FLOOR + 0.94 * it }
        val aboveTicks = round(above * SHARE_PRICE_TICKS).toInt()
        val belowTicks = round(below * SHARE_PRICE_TICKS).toInt()
        // AROUND takes whatever ticks remain, so the three prices always sum to exactly 1.
        // Example: with price equal to the anchor, band 4, full time and no oracle confidence,
        // uncertainty is 4. Both tails are then 1 − Φ(1) ≈ 0.1587, giving about 0.1692 or 1692
        // ticks each, which leaves AROUND 6616 ticks, or 0.6616.
        val aroundTicks = SHARE_PRICE_TICKS - aboveTicks - belowTicks
        return PredictionSharePrices(
            above = aboveTicks.toDouble() / SHARE_PRICE_TICKS,
            range = aroundTicks.toDouble() / SHARE_PRICE_TICKS,
            below = belowTicks.toDouble() / SHARE_PRICE_TICKS
        )
    }

    private fun settledQuotes(referencePrice: Double): PredictionSharePrices = when (outcomeFor(referencePrice)) {
        PredictionDirection.ABOVE -> PredictionSharePrices(1.0, 0.0, 0.0)
        PredictionDirection.AROUND -> PredictionSharePrices(0.0, 1.0, 0.0)
        PredictionDirection.BELOW -> PredictionSharePrices(0.0, 0.0, 1.0)
    }

    fun advance(): PredictionPreviewRound {
        // Rounds with a pool id step through syncTo, one second past the current elapsed. Only
        // pool-less rounds use the local sine-wave price below.
        if (settled) return this
        roundId?.let {
            return syncTo(it * DURATION_MILLIS + (elapsed + 1).toLong() * 1_000L)
        }
        val nextElapsed = elapsed + 1
        val seconds = nextElapsed.toDouble()
        val nextPrice = priceOrigin +
            sin(seconds * 0.16) * 4.7 +
            sin(seconds * 0.047) * 7.2 +
            cos(seconds * 0.39) * 0.8 -
            0.8

        // The window keeps the last 92 points, so an unstarted simulation can tick forever without
        // the list growing.
        return copy(
            points = (points + PredictionPricePoint(nextElapsed, round(nextPrice * 100) / 100.0))
                .takeLast(DURATION + 2),
            elapsed = nextElapsed,
            settled = started && nextElapsed >= DURATION,
            elapsedMillis = nextElapsed * 1_000
        )
    }

    fun start(
        direction: PredictionDirection,
        stake: Int,
        lockedPrice: Double = price
    ): PredictionPreviewRound {
        // Staking needs a positive stake and canStake, so it is refused on settled rounds, while a
        // position is open, and outside the live entry window.
        if (!canStake || stake <= 0) return this
        // For an unstarted round, staking begins a fresh round anchored at lockedPrice. Only band
        // and sigma carry over, so roundId, the oracle quotes and btcMarket go back to their
        // defaults.
        val withStart = if (started) this else PredictionPreviewRound(
            anchor = lockedPrice,
            points = listOf(PredictionPricePoint(0, price)),
            elapsed = 0,
            priceOrigin = price,
            started = true,
            bandUsd = bandUsd,
            forecastSigmaUsd = forecastSigmaUsd
        )
        val entryQuote = withStart.quoteFor(direction)
        // A zero quote shows up when the time of a started simulated round has run out, because
        // settled quotes give losing outcomes 0. The original round is then returned unchanged.
        if (!entryQuote.isFinite() || entryQuote <= 0.0) return this
        return withStart.copy(
            direction = direction,
            stake = stake,
            entryPrice = price,
            entryQuote = entryQuote
        )
    }

    /**
     * Trading out clears the position but keeps the stake, the clock and the chart, so the round
     * goes on and can be staked again.
     */
    fun tradeOut(): PredictionPreviewRound = if (active) {
        copy(direction = null, entryPrice = null, entryQuote = null)
    } else {
        this
    }

    fun syncTo(nowMillis: Long): PredictionPreviewRound {
        val poolId = roundId ?: return this
        if (settled) return this
        val poolStart = poolId * DURATION_MILLIS
        // The target is clamped into 0..90,000 ms of the pool, so a clock past the end lands
        // exactly on the last second.
        val target = (nowMillis - poolStart).coerceIn(0L, DURATION_MILLIS).toInt()
        // Live rounds only move forward and never settle here, because their chart comes from
        // ingest and settlement needs settleLive.
        if (isLive) {
            if (target <= elapsedMillis) return this
            val completedSecond = target / 1_000
            return copy(
                elapsed = completedSecond,
                elapsedMillis = target
            )
        }
        val targetSecond = target / 1_000
        if (targetSecond == elapsed && target == elapsedMillis) return this
        // Within the same second only the millisecond clock changes, which avoids rebuilding the
        // chart.
        if (targetSecond == elapsed) return copy(elapsedMillis = target)

        val poolSecond = poolId * DURATION
        // The shared chart is regenerated from second 0, so it may also move backwards. For now =
        // pool start + 45,700 ms it holds 46 points, seconds 0 through 45.
        val chartPoints = (0..targetSecond).map { second ->
            PredictionPricePoint(
                second = second,
                price = sharedPriceAt(poolSecond + second)
            )
        }
        return copy(
            points = chartPoints,
            elapsed = targetSecond,
            settled = targetSecond == DURATION,
            elapsedMillis = target
        )
    }

    fun ingest(
        quote: PredictionOracleQuote,
        nowMillis: Long,
        allowWatchOnlyObservation: Boolean = false
    ): PredictionPreviewRound {
        // Observations are accepted only by live rounds; any other round throws.
        if (!isLive) error("Only live rounds accept oracle observations")
        // The round is synced before the quote is judged, so the clock still advances when the
        // quote is rejected.
        val current = syncTo(nowMillis)
        val poolId = requireNotNull(roundId)
        val poolStart = poolId * DURATION
        val fresh = if (allowWatchOnlyObservation) {
            quote.isWatchableAt(nowMillis)
        } else {
            quote.isUsableAt(nowMillis, bandUsd, btcMarket)
        }
        // A quote is kept only if it is fresh, was published in this pool's 90 seconds
        // (publishTime is in epoch seconds) and is strictly newer than the last one. This drops
        // duplicates and out-of-order quotes.
        if (!settled &&
            fresh &&
            quote.publishTime >= poolStart &&
            quote.publishTime < poolStart + DURATION &&
            quote.publishTime > (latestOracleQuote?.publishTime ?: 0L)
        ) {
            return current.copy(
                points = (points + PredictionPricePoint(
                    second = (quote.publishTime - poolStart).toInt(),
                    price = quote.priceUsd
                )).takeLast(DURATION + 2),
                latestOracleQuote = quote
            )
        }
        return current
    }

    fun settleLive(
        finalQuote: PredictionOracleQuote,
        nowMillis: Long
    ): PredictionPreviewRound {
        if (!isLive) error("A live boundary observation requires a live pool")
        val poolId = requireNotNull(roundId)
        val boundary = (poolId + 1L) * DURATION
        // The final quote must match the end boundary of the pool and must not come from after
        // nowMillis.
        if (!finalQuote.isBoundaryQuote(boundary, bandUsd, btcMarket) ||
            finalQuote.publishTime > nowMillis / 1_000L
        ) {
            throw IllegalArgumentException("Final observation does not cover this pool boundary")
        }
        // Settling again with the same quote returns the round unchanged; a different quote
        // throws.
        if (settled) {
            require(latestOracleQuote == finalQuote) { "Settled observation cannot change" }
            return this
        }
        // The final point goes in at second 90 and the window is not trimmed.
        return copy(
            points = points + PredictionPricePoint(
                second = DURATION,
                price = finalQuote.priceUsd
            ),
            elapsed = DURATION,
            settled = true,
            elapsedMillis = DURATION * 1_000,
            latestOracleQuote = finalQuote
        )
    }

    fun advanceBy(seconds: Int): PredictionPreviewRound {
        roundId?.let {
            // Steps are clamped to 0..90 seconds. Pooled rounds jump straight to the target
            // through syncTo, while simulated rounds repeat advance.
            val target = elapsed + seconds.coerceIn(0, DURATION)
            return syncTo(it * DURATION_MILLIS + target.coerceAtMost(DURATION) * 1_000L)
        }
        var round = this
        repeat(seconds.coerceIn(0, DURATION)) { round = round.advance() }
        return round
    }

    companion object {
        const val DURATION = 90
        /**
         * Pools measure in seconds and clocks in milliseconds; this constant links the two.
         */
        const val DURATION_MILLIS = DURATION * 1_000L
        const val ENTRY_OPEN_DELAY_MILLIS = 2_000L
        const val ENTRY_WINDOW_MILLIS = 45_000L
        const val BAND = 4.0
        const val BTC_MIN_BAND_USD = 0.01 // one cent
        const val BTC_MAX_BAND_USD = 100.0
        const val MAX_FORECAST_SIGMA_USD = 240.0
        private const val DAY_SECONDS = 86_400L
        /**
         * Quotes are rounded to 1/10,000 steps.
         */
        private const val SHARE_PRICE_TICKS = 10_000
        private const val QUOTE_FLOOR = 0.02
        private const val MIN_UNCERTAINTY = 0.01

        /**
         * This gives an unstarted simulated round with no pool, so advance drives it.
         */
        fun ready(price: Double = 3_482.64): PredictionPreviewRound = PredictionPreviewRound(
            anchor = price,
            points = listOf(PredictionPricePoint(0, price)),
            elapsed = 0
        )

        /**
         * Prices here depend only on the epoch time, so any two calls for the same instant build
         * identical rounds. The anchor is the price at the pool's first second.
         */
        fun sharedAt(nowMillis: Long): PredictionPreviewRound {
            val poolId = Math.floorDiv(nowMillis, DURATION_MILLIS)
            val anchorValue = sharedPriceAt(poolId * DURATION)
            return PredictionPreviewRound(
                anchor = anchorValue,
                points = listOf(PredictionPricePoint(0, anchorValue)),
                elapsed = 0,
                priceOrigin = anchorValue,
                started = true,
                roundId = poolId
            ).syncTo(nowMillis)
        }

        fun liveAt(
            nowMillis: Long,
            anchorQuote: PredictionOracleQuote,
            bandUsd: Double = BAND,
            forecastSigmaUsd: Double? = null
        ): PredictionPreviewRound =
            liveForPool(
                poolId = Math.floorDiv(nowMillis, DURATION_MILLIS),
                anchorQuote = anchorQuote,
                nowMillis = nowMillis,
                bandUsd = bandUsd,
                forecastSigmaUsd = forecastSigmaUsd
            )

        /**
         * The opening quote must fit the pool start and must not be from the future. Its offset
         * from the pool start becomes the chart's first point, and it also seeds the latest quote.
         */
        fun liveForPool(
            poolId: Long,
            anchorQuote: PredictionOracleQuote,
            nowMillis: Long,
            bandUsd: Double = BAND,
            forecastSigmaUsd: Double? = null,
            allowWatchOnlyAnchor: Boolean = false
        ): PredictionPreviewRound {
            // The pool id must be non-negative and below this fixed limit.
            require(poolId >= 0L && poolId < 102_481_911_520_608L)
            val poolStart = poolId * DURATION
            val anchorValid = if (allowWatchOnlyAnchor) {
                anchorQuote.isWatchableBoundary(poolStart)
            } else {
                // This check passes only the band, so the quote's own default market flag applies.
                anchorQuote.isBoundaryQuote(poolStart, bandUsd)
            }
            if (!anchorValid || anchorQuote.publishTime > nowMillis / 1_000L) {
                throw IllegalArgumentException("Opening observation does not cover this pool boundary")
            }
            return PredictionPreviewRound(
                anchor = anchorQuote.priceUsd,
                points = listOf(
                    PredictionPricePoint(
                        second = (anchorQuote.publishTime - poolStart).toInt(),
                        price = anchorQuote.priceUsd
                    )
                ),
                elapsed = 0,
                started = true,
                roundId = poolId,
                anchorOracleQuote = anchorQuote,
                latestOracleQuote = anchorQuote,
                btcMarket = allowWatchOnlyAnchor,
                bandUsd = bandUsd,
                forecastSigmaUsd = forecastSigmaUsd
            ).syncTo(nowMillis)
        }

        private fun sharedPriceAt(epochSecond: Long): Double {
            // floorMod maps any epoch second, including negative ones, into one day, so the curve
            // repeats daily.
            val daySecond = Math.floorMod(epochSecond, DAY_SECONDS).toDouble()
            val radians = 2.0 * PI * daySecond / DAY_SECONDS
            // These sine terms complete 2, 11, 131 and 683 cycles per day around a fixed base, and
            // the result is rounded to cents.
            val price = 3_482.64 +
                sin(radians * 2.0) * 28.0 +
                sin(radians * 11.0) * 9.0 +
                cos(radians * 131.0) * 2.4 +
                sin(radians * 683.0) * 1.3
            return round(price * 100) / 100.0
        }

        // Polynomial approximation of the standard normal cumulative distribution.
        private fun standardNormalCdf(value: Double): Double {
            // The formula gives the upper tail for a non-negative input, so it works on the
            // magnitude.
            val magnitude = abs(value)
            val basis = 1.0 / (1.0 + 0.2316419 * magnitude)
            val tail = 0.3989422804014327 * exp(-magnitude * magnitude / 2.0) * basis *
                (
                    0.319381530 +
                        basis *
                        (
                            -0.356563782 +
                                basis *
                                (1.781477937 + basis * (-1.821255978 + basis * 1.330274429))
                            )
                    )
            // Symmetry gives the lower half: Φ(−x) = tail(x). The clamp keeps rounding error
            // inside 0..1.
            return (if (value >= 0.0) 1.0 - tail else tail).coerceIn(0.0, 1.0)
        }
    }
}
