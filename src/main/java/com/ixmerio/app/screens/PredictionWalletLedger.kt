/*
 * Keeps an immutable USD wallet for a prediction game; each operation checks its input and returns
 * a new ledger built through changed, leaving the receiver as it was. Money moves from
 * availableQuoteUsd into open entries when stake runs, and back through close when an entry is
 * traded out, settled or refunded. Every caller of close also appends one history row and so moves
 * the entry ID into closedIds. A pool must be opened with beginPool or beginLivePool before
 * staking, and legacy and live entries use separate exit methods. toJson and fromJson round-trip
 * the whole state, and fromJson re-checks that available plus open stakes equals net local funding
 * plus lifetime PnL.
 */
package com.ixmerio.app.screens

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from empty, fromJson and changed, and the
 * public methods are the only way state moves forward.
 */
class PredictionWalletLedger private constructor(
    val availableQuoteUsd: BigDecimal,
    val currentPoolId: Long?,
    val realizedPoolPnlUsd: BigDecimal,
    val poolStakedUsd: BigDecimal?,
    val lifetimeRealizedPnlUsd: BigDecimal,
    val finalizedOutcome: PredictionDirection?,
    private val openById: Map<String, PredictionLedgerEntry>,
    private val closedIds: Set<String>,
    private val historyRows: List<PredictionHistoryRow>,
    val historyComplete: Boolean,
    private val closedLivePools: Set<Long>,
    val currentLivePoolTerms: PredictionPoolTerms?,
) {
    /**
     * Recomputed on each read as the sum of open stakes; starting from the scale-6 ZERO keeps the
     * result at six decimals like every stored amount.
     */
    val reservedQuoteUsd: BigDecimal get() = openById.values.fold(ZERO) { sum, entry -> sum + entry.stakeUsd }
    val openEntryCount: Int get() = openById.size
    /**
     * Returns a new list of the open entries in the map's iteration order.
     */
    val openEntries: List<PredictionLedgerEntry> get() = openById.values.toList()
    fun openEntry(id: String): PredictionLedgerEntry? = openById[id]
    /**
     * Returns a copy of the rows in the order they were appended.
     */
    val history: List<PredictionHistoryRow> get() = historyRows.toList()
    /**
     * Net local funding: adds count up and withdrawals count down, and other kinds are skipped.
     * For example, add 50 then withdraw 20 gives 30.000000.
     */
    val localUsdcNetFundingUsd: BigDecimal get() = historyRows.fold(ZERO) { sum, row ->
        when (row.kind) {
            PredictionHistoryKind.LOCAL_USDC_ADD -> sum + row.amountUsd
            PredictionHistoryKind.LOCAL_USDC_WITHDRAW -> sum - row.amountUsd
            else -> sum
        }
    }

    /**
     * Records a local deposit; replaying the same requestId with the same amount returns this
     * ledger unchanged.
     */
    fun creditLocalUsdc(requestId: String, amountUsd: BigDecimal, atMillis: Long): PredictionWalletLedger =
        recordLocalUsdc(requestId, amountUsd, atMillis, PredictionHistoryKind.LOCAL_USDC_ADD)

    /**
     * Records a local withdrawal under the same replay rule as creditLocalUsdc.
     */
    fun withdrawLocalUsdc(requestId: String, amountUsd: BigDecimal, atMillis: Long): PredictionWalletLedger =
        recordLocalUsdc(requestId, amountUsd, atMillis, PredictionHistoryKind.LOCAL_USDC_WITHDRAW)

    /**
     * Shared path for local funding. It validates the request, treats a repeated ID as a replay,
     * checks capacity and balance, and then appends a confirmed row.
     */
    private fun recordLocalUsdc(
        requestId: String,
        amountUsd: BigDecimal,
        atMillis: Long,
        kind: PredictionHistoryKind,
    ): PredictionWalletLedger {
        requireEntryId(requestId); requireTime(atMillis)
        val amount = quoteAmount(amountUsd, allowZero = false)
        // The "local:" prefix matches what fromJson demands of funding rows, and a nonblank
        // requestId makes the ID longer than six characters as that check requires.
        val id = "local:$requestId"
        // amount is already at scale 6, so a replay sent as "5" or "5.0" equals the stored
        // 5.000000. A different kind or amount under the same ID throws instead of being ignored.
        historyRows.firstOrNull { it.id == id }?.let {
            require(it.kind == kind && it.amountUsd == amount) { "Local USDC request ID has conflicting details" }
            return this
        }
        // Capacity is checked before anything changes, so a full ledger rejects the request
        // instead of growing past what fromJson accepts.
        check(historyRows.size < MAX_HISTORY && snapshotHasRoom()) { "Prediction history is full" }
        // Withdrawals cannot overdraw: with 10.000000 available, a request for 10.000001 fails,
        // while one for exactly 10 leaves zero.
        if (kind == PredictionHistoryKind.LOCAL_USDC_WITHDRAW) check(availableQuoteUsd >= amount) { "Insufficient available USDC" }
        val nextAvailable = if (kind == PredictionHistoryKind.LOCAL_USDC_ADD) availableQuoteUsd + amount else availableQuoteUsd - amount
        // Created and completed times are the same value, which is the form fromJson requires for
        // funding rows.
        return changed(
            availableQuoteUsd = nextAvailable,
            historyRows = historyRows + PredictionHistoryRow(id, kind, PredictionHistoryStatus.CONFIRMED, amount, createdAtMillis = atMillis, completedAtMillis = atMillis),
        )
    }

    /**
     * Starts the next legacy pool. Pool IDs only move forward, and every open entry, live or not,
     * must be closed first. The per-pool PnL, stake total, outcome and live terms reset, and
     * poolStakedUsd becomes a nonnull zero so later stakes add to it.
     */
    fun beginPool(poolId: Long): PredictionWalletLedger {
        val current = currentPoolId
        if (current == poolId) return this
        if (current != null) {
            require(poolId > current) { "Pool IDs must advance" }
        }
        check(openById.isEmpty()) { "Settle or trade out open entries before the next pool" }
        return changed(currentPoolId = poolId, realizedPoolPnlUsd = ZERO, poolStakedUsd = ZERO, finalizedOutcome = null, currentLivePoolTerms = null)
    }

    /**
     * Starts a live pool within a fixed ID range. Unlike beginPool, live entries from earlier
     * pools may stay open. They keep their own poolId, so closing them later leaves the new pool's
     * realizedPoolPnlUsd alone.
     */
    fun beginLivePool(poolId: Long): PredictionWalletLedger {
        require(poolId in 0L until 102_481_911_520_608L)
        val current = currentPoolId
        if (current == poolId) return this
        if (current != null) {
            require(poolId > current) { "Pool IDs must advance" }
        }
        // Any open legacy entry blocks this call, and so does a live entry whose pool is not
        // earlier than the new one.
        check(openById.values.all { it.isLive && it.poolId < poolId }) { "Legacy positions must be refunded before opening a live epoch" }
        return changed(currentPoolId = poolId, realizedPoolPnlUsd = ZERO, poolStakedUsd = ZERO, finalizedOutcome = null, currentLivePoolTerms = null)
    }

    /**
     * Opens a live position: checks the entry window, syncs the round to nowMillis, moves to the
     * round's pool if needed, checks it against the pool's locked terms, stakes through stake,
     * then attaches the oracle metadata to the new entry.
     */
    fun enterLive(entryId: String, round: PredictionPreviewRound, direction: PredictionDirection, stakeUsd: BigDecimal, nowMillis: Long): PredictionWalletLedger {
        requireTime(nowMillis)
        check(round.canEnterLiveAt(nowMillis)) { "A fresh live observation inside the entry window is required" }
        // Everything after this point reads from the synced round, so the pool ID, quotes, band
        // and entry quote all come from the same moment.
        val synced = round.syncTo(nowMillis)
        val poolId = requireNotNull(synced.roundId)
        val anchor = requireNotNull(synced.anchorOracleQuote)
        val latest = requireNotNull(synced.latestOracleQuote)
        // A pool that was settled or cancelled cannot take new entries, even though its ID may
        // still be current.
        check(poolId !in closedLivePools) { "Pool has already closed" }
        // Returns this when the round's pool is already current; otherwise it advances the pool
        // and clears the locked terms.
        val beginning = beginLivePool(poolId)
        val terms = PredictionPoolTerms(anchor, synced.band, synced.forecastSigmaUsd, synced.btcMarket)
        // The first entry in a pool locks its anchor observation, band, volatility forecast and
        // market flag, and every later entry must match them exactly.
        check(beginning.currentLivePoolTerms == null || beginning.currentLivePoolTerms == terms) { "This pool's opening observation and band are already locked" }
        check(beginning.openById.values.filter { it.poolId == poolId }.all { it.isLive && it.anchorOracleQuote == anchor && it.bandUsd == synced.band && it.forecastSigmaUsd == synced.forecastSigmaUsd && it.btcMarket == synced.btcMarket }) {
            "Entries in one pool must use the same opening observation and band"
        }
        // The entry quote for the chosen direction becomes the stored probability, and the price
        // is rounded half-up to six decimals so quoteAmount accepts it.
        val entered = beginning.stake(entryId, poolId, direction, stakeUsd, BigDecimal.valueOf(synced.quoteFor(direction)), BigDecimal.valueOf(synced.price).setScale(6, RoundingMode.HALF_UP))
        // stake only builds a plain entry; the copy on the next line adds the live fields that
        // tradeOutLive and settleLivePool later compare against.
        val entry = entered.requireOpenEntry(entryId)
        val live = entry.copy(oracleSourceId = latest.sourceId, anchorOracleQuote = anchor, entryPublishTime = latest.publishTime, bandUsd = synced.band, forecastSigmaUsd = synced.forecastSigmaUsd, btcMarket = synced.btcMarket)
        // Replaces the plain entry with its live copy under the same ID and locks the pool's
        // terms.
        return entered.changed(openById = entered.openById + (entryId to live), currentLivePoolTerms = terms)
    }

    /**
     * Exits a live position at the current quote. Proceeds are stake times the current quote
     * divided by the entry quote, rounded down to six decimals. For example, stake 10 entered at
     * 0.5 and exited at 0.6 gives 12.000000, a PnL of 2.000000.
     */
    fun tradeOutLive(entryId: String, round: PredictionPreviewRound, nowMillis: Long): PredictionWalletLedger {
        val entry = requireOpenEntry(entryId)
        check(entry.isLive && round.canTradeLiveAt(nowMillis)) { "A fresh live observation is required" }
        // The round must describe the same pool and the same fixed targets the position was opened
        // against.
        check(round.roundId == entry.poolId && round.anchorOracleQuote == entry.anchorOracleQuote && round.band == entry.bandUsd && round.forecastSigmaUsd == entry.forecastSigmaUsd && round.btcMarket == entry.btcMarket) { "Exit must use this position's fixed pool targets" }
        // Prevents pricing an exit with an observation published before the entry observation.
        check(requireNotNull(round.latestOracleQuote).publishTime >= requireNotNull(entry.entryPublishTime)) { "Exit observation predates entry" }
        requireTime(nowMillis)
        val proceeds = (entry.stakeUsd * BigDecimal.valueOf(round.syncTo(nowMillis).quoteFor(entry.direction))).divide(entry.entryQuote, 6, RoundingMode.DOWN)
        // close leaves historyRows as they were, so adding to this ledger's rows is the same as
        // adding to the closed ledger's rows.
        return close(entry, proceeds).changed(
            historyRows = historyRows + PredictionHistoryRow("trade:$entryId", PredictionHistoryKind.TRADE_OUT, PredictionHistoryStatus.CONFIRMED, proceeds, proceeds - entry.stakeUsd, entry.poolId, entry.id, nowMillis, nowMillis),
        )
    }

    /**
     * Settles every open live entry of one pool against a final quote. It rebuilds the round from
     * the stored anchor and terms, and returns unchanged when the pool has no open entries, so in
     * that case the pool is not marked closed.
     */
    fun settleLivePool(poolId: Long, finalQuote: PredictionOracleQuote, nowMillis: Long): PredictionWalletLedger {
        requireTime(nowMillis)
        val entries = openById.values.filter { it.poolId == poolId }
        if (entries.isEmpty()) return this
        check(entries.all { it.isLive }) { "A live report cannot settle a legacy position" }
        val anchor = requireNotNull(entries.first().anchorOracleQuote)
        val band = entries.first().bandUsd
        check(entries.all { it.anchorOracleQuote == anchor && it.bandUsd == band && it.forecastSigmaUsd == entries.first().forecastSigmaUsd && it.btcMarket == entries.first().btcMarket }) { "Pool opening observations or bands disagree" }
        // Rebuilds the round from stored data instead of taking one from the caller, so the
        // outcome depends only on the recorded terms and finalQuote.
        val round = PredictionPreviewRound.liveForPool(poolId, anchor, nowMillis, band, entries.first().forecastSigmaUsd, entries.first().btcMarket).settleLive(finalQuote, nowMillis)
        var next = this
        // next is passed along the loop so each close and row builds on the previous one. A winner
        // gets stake divided by entry quote, rounded down: stake 10 at 0.4 pays 25.000000, and a
        // loser gets zero.
        for (entry in entries) {
            val won = entry.direction == round.outcome
            val payout = if (won) entry.stakeUsd.divide(entry.entryQuote, 6, RoundingMode.DOWN) else ZERO
            next = next.close(entry, payout).changed(
                historyRows = next.historyRows + PredictionHistoryRow("settle:${entry.id}", if (won) PredictionHistoryKind.SETTLEMENT_WIN else PredictionHistoryKind.SETTLEMENT_LOSS, PredictionHistoryStatus.CONFIRMED, payout, payout - entry.stakeUsd, poolId, entry.id, nowMillis, nowMillis),
            )
        }
        // The outcome is recorded only when the settled pool is the current one. The pool is
        // always added to closedLivePools, so enterLive refuses it from then on.
        return next.changed(finalizedOutcome = if (currentPoolId == poolId) round.outcome else finalizedOutcome, closedLivePools = closedLivePools + poolId)
    }

    /**
     * Refunds a live pool's open entries at full stake once its report window has passed, then
     * marks the pool closed.
     */
    fun cancelLivePool(poolId: Long, nowMillis: Long): PredictionWalletLedger {
        require(poolId in 0L until 102_481_911_520_607L)
        requireTime(nowMillis)
        // Rounds last 90 seconds; a refund is allowed only once the retry delay after the round's end has passed.
        val boundary = (poolId + 1) * 90_000L
        // For example, pool 10 ends at 990000 ms, so with the 30000 ms delay a refund is allowed
        // from nowMillis 1020000 onward.
        check(nowMillis >= boundary && nowMillis - boundary >= LIVE_REFUND_DELAY_MILLIS) { "Historical settlement report is still within its retry period" }
        val entries = openById.values.filter { it.poolId == poolId }
        check(entries.all { it.isLive }) { "Live timeout cannot close a legacy position" }
        // With nothing open the ledger is returned as is, so an empty pool is not added to
        // closedLivePools.
        if (entries.isEmpty()) return this
        return entries.fold(this) { ledger, entry -> ledger.refund(entry, nowMillis) }
            .changed(closedLivePools = closedLivePools + poolId)
    }

    /**
     * Refunds every open legacy entry at full stake and leaves live entries open. The pool and its
     * outcome are left alone.
     */
    fun refundLegacyEntries(nowMillis: Long): PredictionWalletLedger {
        requireTime(nowMillis)
        return openById.values.filter { !it.isLive }.fold(this) { ledger, entry -> ledger.refund(entry, nowMillis) }
    }

    /**
     * Refunding pays back exactly the stake, so lifetime and pool PnL stay the same and the row
     * records zero PnL.
     */
    private fun refund(entry: PredictionLedgerEntry, nowMillis: Long) = close(entry, entry.stakeUsd).changed(
        historyRows = historyRows + PredictionHistoryRow("refund:${entry.id}", PredictionHistoryKind.REFUND, PredictionHistoryStatus.CONFIRMED, entry.stakeUsd, ZERO, entry.poolId, entry.id, nowMillis, nowMillis),
    )

    /**
     * Moves stake from the available balance into a new open entry for the current pool. Amount,
     * quote and price are normalized first, and then the pool, outcome, ID, balance and capacity
     * rules are checked.
     */
    fun stake(entryId: String, poolId: Long, direction: PredictionDirection, stakeUsd: BigDecimal, entryQuote: BigDecimal, entryPriceUsd: BigDecimal): PredictionWalletLedger {
        requireEntryId(entryId); val stake = quoteAmount(stakeUsd, allowZero = false)
        val quote = probability(entryQuote); val price = quoteAmount(entryPriceUsd, allowZero = false)
        check(currentPoolId == poolId) { "Stake must target the current pool" }
        check(finalizedOutcome == null) { "A finalized pool cannot accept stakes" }
        // IDs are single-use: an ID still in closedIds cannot be staked again, which keeps the
        // one-closing-row-per-ID rule fromJson checks.
        check(entryId !in openById && entryId !in closedIds) { "Entry ID has already been used" }
        check(availableQuoteUsd >= stake) { "Insufficient available quote balance" }
        // A new entry, and the closed ID and history row that later replace it, must still fit a
        // snapshot that fromJson accepts.
        check(openById.size < MAX_ENTRIES && snapshotHasRoom()) { "Prediction history is full" }
        // poolStakedUsd stays null if the snapshot loaded it as null; otherwise the stake is added
        // to the pool total.
        return changed(availableQuoteUsd = availableQuoteUsd - stake, poolStakedUsd = poolStakedUsd?.plus(stake), openById = openById + (entryId to PredictionLedgerEntry(entryId, poolId, direction, stake, quote, price)))
    }

    /**
     * Exits a legacy entry at a caller-supplied value, which may be zero; PnL is that value minus
     * the stake. It is refused once the pool's outcome is final.
     */
    fun tradeOut(entryId: String, exitValueUsd: BigDecimal, tradedAtMillis: Long? = null): PredictionWalletLedger {
        val entry = requireOpenEntry(entryId); check(!entry.isLive) { "Live positions require a timestamped exit quote" }; check(finalizedOutcome == null) { "A finalized pool cannot trade out" }
        requireTime(tradedAtMillis); val proceeds = quoteAmount(exitValueUsd, allowZero = true)
        return close(entry, proceeds).changed(
            historyRows = historyRows + PredictionHistoryRow("trade:$entryId", PredictionHistoryKind.TRADE_OUT, PredictionHistoryStatus.CONFIRMED, proceeds, realizedPnlUsd = proceeds - entry.stakeUsd, poolId = entry.poolId, entryId = entryId, createdAtMillis = tradedAtMillis, completedAtMillis = tradedAtMillis),
        )
    }

    /**
     * Settles a legacy entry. The first settlement fixes finalizedOutcome, which later settlements
     * in the pool must match, and which blocks stake and tradeOut until beginPool resets it.
     */
    fun settle(entryId: String, finalOutcome: PredictionDirection, settledAtMillis: Long? = null): PredictionWalletLedger {
        val entry = requireOpenEntry(entryId); check(!entry.isLive) { "Live positions require a historical boundary observation" }
        check(finalizedOutcome == null || finalizedOutcome == finalOutcome) { "Entries in one pool must settle against one outcome" }
        requireTime(settledAtMillis); val won = entry.direction == finalOutcome
        val payout = if (won) entry.quotedWinningPayoutUsd else ZERO
        return close(entry, payout).changed(
            finalizedOutcome = finalOutcome,
            historyRows = historyRows + PredictionHistoryRow("settle:$entryId", if (won) PredictionHistoryKind.SETTLEMENT_WIN else PredictionHistoryKind.SETTLEMENT_LOSS, PredictionHistoryStatus.CONFIRMED, payout, realizedPnlUsd = payout - entry.stakeUsd, poolId = entry.poolId, entryId = entryId, createdAtMillis = settledAtMillis, completedAtMillis = settledAtMillis),
        )
    }

    /**
     * Serializes the full state in a fixed order. Open entries, closed IDs and closed pools are
     * sorted, and history keeps its append order, so the same state always gives the same string.
     * Decimals are written with toPlainString so fromJson can read them back with
     * BigDecimal(String).
     */
    fun toJson(): String {
        val entries = JSONArray()
        for ((id, entry) in openById.toSortedMap()) entries.put(JSONObject().put("id", id).put("poolId", entry.poolId).put("direction", entry.direction.name)
            .put("stakeUsd", entry.stakeUsd.toPlainString()).put("entryQuote", entry.entryQuote.toPlainString())
            .put("entryPriceUsd", entry.entryPriceUsd.toPlainString()).put("bandUsd", BigDecimal.valueOf(entry.bandUsd).toPlainString()).put("forecastSigmaUsd", entry.forecastSigmaUsd?.let { BigDecimal.valueOf(it).toPlainString() } ?: JSONObject.NULL).put("btcMarket", entry.btcMarket)
            .put("oracleSourceId", entry.oracleSourceId).put("entryPublishTime", entry.entryPublishTime ?: JSONObject.NULL)
            .put("anchorOracleQuote", entry.anchorOracleQuote?.let { JSONObject().put("priceUsd", it.priceUsd).put("confidenceUsd", it.confidenceUsd).put("publishTime", it.publishTime).put("sourceId", it.sourceId) } ?: JSONObject.NULL))
        val closed = JSONArray(); closedIds.sorted().forEach(closed::put)
        val closedPools = JSONArray(); closedLivePools.sorted().forEach(closedPools::put)
        val history = JSONArray(); for (row in historyRows) history.put(JSONObject()
            .put("id", row.id).put("kind", row.kind.name).put("status", row.status.name)
            .put("amountUsd", row.amountUsd.toPlainString()).put("realizedPnlUsd", row.realizedPnlUsd?.toPlainString() ?: JSONObject.NULL)
            .put("poolId", row.poolId ?: JSONObject.NULL).put("entryId", row.entryId ?: JSONObject.NULL)
            .put("createdAtMillis", row.createdAtMillis ?: JSONObject.NULL)
            .put("completedAtMillis", row.completedAtMillis ?: JSONObject.NULL))
        // Always writes SNAPSHOT_VERSION, so a saved snapshot takes the version-8 branches in
        // fromJson.
        return JSONObject().put("version", SNAPSHOT_VERSION).put("availableQuoteUsd", availableQuoteUsd.toPlainString())
            .put("currentPoolId", currentPoolId ?: JSONObject.NULL)
            .put("realizedPoolPnlUsd", realizedPoolPnlUsd.toPlainString()).put("poolStakedUsd", poolStakedUsd?.toPlainString() ?: JSONObject.NULL)
            .put("lifetimeRealizedPnlUsd", lifetimeRealizedPnlUsd.toPlainString())
            .put("finalizedOutcome", finalizedOutcome?.name ?: JSONObject.NULL).put("openEntries", entries)
            .put("closedIds", closed).put("closedLivePools", closedPools).put("currentLivePoolTerms", currentLivePoolTerms?.let { term -> JSONObject().put("bandUsd", BigDecimal.valueOf(term.bandUsd).toPlainString()).put("forecastSigmaUsd", term.forecastSigmaUsd?.let { BigDecimal.valueOf(it).toPlainString() } ?: JSONObject.NULL).put("btcMarket", term.btcMarket).put("anchorOracleQuote", JSONObject().put("priceUsd", term.anchorOracleQuote.priceUsd).put("confidenceUsd", term.anchorOracleQuote.confidenceUsd).put("publishTime", term.anchorOracleQuote.publishTime).put("sourceId", term.anchorOracleQuote.sourceId)) } ?: JSONObject.NULL)
            .put("history", history).put("historyComplete", historyComplete).toString()
    }

    /**
     * Whether one more entry or history row still leaves a snapshot that fromJson accepts.
     */
    private fun snapshotHasRoom() = toJson().length <= MAX_SNAPSHOT_LENGTH - SNAPSHOT_ROOM

    /**
     * The ID format is checked first, so a malformed ID gets the canonical-ID message, and a
     * well-formed but unknown ID gets an IllegalStateException.
     */
    private fun requireOpenEntry(entryId: String): PredictionLedgerEntry {
        requireEntryId(entryId); return checkNotNull(openById[entryId]) { "Entry is not open" }
    }

    /**
     * Shared exit step. For a stake of 10 closed for 12, available rises by 12 and lifetime PnL by
     * 2; pool PnL also rises by 2, but only when the entry belongs to the current pool.
     */
    private fun close(entry: PredictionLedgerEntry, proceeds: BigDecimal): PredictionWalletLedger {
        val local = entry.poolId == currentPoolId
        return changed(
            availableQuoteUsd = availableQuoteUsd + proceeds,
            realizedPoolPnlUsd = if (local) realizedPoolPnlUsd + proceeds - entry.stakeUsd else realizedPoolPnlUsd,
            lifetimeRealizedPnlUsd = lifetimeRealizedPnlUsd + proceeds - entry.stakeUsd,
            openById = openById - entry.id, closedIds = closedIds + entry.id,
        )
    }

    /**
     * Copies the ledger with only the named fields replaced; every other field keeps the
     * receiver's value.
     */
    private fun changed(
        availableQuoteUsd: BigDecimal = this.availableQuoteUsd,
        currentPoolId: Long? = this.currentPoolId,
        realizedPoolPnlUsd: BigDecimal = this.realizedPoolPnlUsd,
        poolStakedUsd: BigDecimal? = this.poolStakedUsd,
        lifetimeRealizedPnlUsd: BigDecimal = this.lifetimeRealizedPnlUsd,
        finalizedOutcome: PredictionDirection? = this.finalizedOutcome,
        openById: Map<String, PredictionLedgerEntry> = this.openById,
        closedIds: Set<String> = this.closedIds,
        historyRows: List<PredictionHistoryRow> = this.historyRows,
        historyComplete: Boolean = this.historyComplete,
        closedLivePools: Set<Long> = this.closedLivePools,
        currentLivePoolTerms: PredictionPoolTerms? = this.currentLivePoolTerms,
    ) = PredictionWalletLedger(availableQuoteUsd, currentPoolId, realizedPoolPnlUsd, poolStakedUsd, lifetimeRealizedPnlUsd, finalizedOutcome, openById, closedIds, historyRows, historyComplete, closedLivePools, currentLivePoolTerms)

    companion object {
        private const val SNAPSHOT_VERSION = 8
        // Wait after a live round's end before cancelLivePool may refund it.
        const val LIVE_REFUND_DELAY_MILLIS = 30_000L
        private const val MAX_ENTRIES = 1_000
        // Also caps closedLivePools, but both caps apply only when a snapshot is loaded.
        private const val MAX_CLOSED_IDS = 20_000
        private const val MAX_HISTORY = 30_000
        private const val MAX_SNAPSHOT_LENGTH = 1_000_000
        // Room for the largest entry or history row that one stake or funding request adds.
        private const val SNAPSHOT_ROOM = 4_096
        // Kotlin's == on BigDecimal depends on scale, so every total starts at scale 6 to compare
        // equal with amounts that quoteAmount normalizes.
        private val ZERO = BigDecimal.ZERO.setScale(6)

        // No pool open, no money and no history; history is marked complete, which fromJson
        // requires.
        fun empty() = PredictionWalletLedger(ZERO, null, ZERO, ZERO, ZERO, null, emptyMap(), emptySet(), emptyList(), true, emptySet(), null)

        @Throws(JSONException::class)
        fun fromJson(raw: String): PredictionWalletLedger {
            // The size is checked before parsing, so an oversized input is rejected without
            // building a JSONObject.
            require(raw.length <= MAX_SNAPSHOT_LENGTH) { "Prediction ledger snapshot is too large" }
            val v = JSONObject(raw); require(v.getInt("version") in 6..8) { "Unsupported prediction ledger version" }
            val version = v.getInt("version")
            val available = quoteAmount(BigDecimal(v.getString("availableQuoteUsd")), allowZero = true)
            // org.json's isNull is also true for a missing key, so has is checked first to tell an
            // explicit null apart from an absent field.
            require(v.has("currentPoolId") && v.has("finalizedOutcome")) { "Prediction ledger snapshot is incomplete" }
            val currentPool = if (v.isNull("currentPoolId")) null else v.getLong("currentPoolId")
            // Realized PnL may be negative, so only its precision is checked; the pool stake total
            // must be nonnegative when present.
            val realized = signedQuoteAmount(BigDecimal(v.getString("realizedPoolPnlUsd"))); val poolStaked = if (v.isNull("poolStakedUsd")) null else quoteAmount(BigDecimal(v.getString("poolStakedUsd")), true)
            val lifetime = signedQuoteAmount(BigDecimal(v.getString("lifetimeRealizedPnlUsd")))
            val outcome = if (v.isNull("finalizedOutcome")) null else PredictionDirection.valueOf(v.getString("finalizedOutcome"))
            // A deposits array must be missing or empty.
            require(v.optJSONArray("deposits")?.length() in setOf(null, 0)) { "External funding snapshots are no longer supported" }
            val entriesJson = v.getJSONArray("openEntries"); require(entriesJson.length() <= MAX_ENTRIES) { "Too many open entries" }
            val entries = linkedMapOf<String, PredictionLedgerEntry>()
            for (i in 0 until entriesJson.length()) {
                val item = entriesJson.getJSONObject(i); val id = item.getString("id"); requireEntryId(id)
                val poolId = item.getLong("poolId"); val source = if (version < 3) "preview" else item.getString("oracleSourceId")
                require(source == "preview" || source == "pyth") { "Invalid prediction price source" }
                val anchor = if (version >= 3 && !item.isNull("anchorOracleQuote")) item.getJSONObject("anchorOracleQuote").let { PredictionOracleQuote(it.getDouble("priceUsd"), it.getDouble("confidenceUsd"), it.getLong("publishTime"), it.getString("sourceId")) } else null
                val entryTime = if (version >= 3 && !item.isNull("entryPublishTime")) item.getLong("entryPublishTime") else null
                // A band must be positive with at most two decimals: 4.25 is accepted, 4.255 is
                // not.
                val band = if (version < 4) 4.0 else item.getString("bandUsd").toDouble()
                require(band.isFinite() && band > 0.0 && BigDecimal.valueOf(band).stripTrailingZeros().scale() <= 2) { "Invalid prediction band" }
                require(version < 5 || item.has("forecastSigmaUsd")) { "Prediction volatility forecast is missing" }
                val forecastSigma = if (version >= 5 && !item.isNull("forecastSigmaUsd")) item.getString("forecastSigmaUsd").toDouble() else null
                val btcMarket = if (version >= 7) item.getBoolean("btcMarket") else band >= 20.0
                // A forecast, when present, must be finite and in (0, 240].
                require(forecastSigma == null || (forecastSigma.isFinite() && forecastSigma > 0.0 && forecastSigma <= 240.0)) { "Invalid prediction volatility forecast" }
                require(!btcMarket || band in 0.01..100.0) { "Invalid BTC prediction band" }
                // A "pyth" entry must not belong to a future pool, its anchor must be a boundary
                // quote for the pool's start, and its entry observation must fall between the
                // anchor and the round's end. For pool 10 the start is 900, so entryTime must be
                // below 990.
                if (source == "pyth") {
                    require(poolId in 0L until 102_481_911_520_608L)
                    require(currentPool != null && poolId <= currentPool) { "Live entry belongs to a future pool" }
                    // Pools are 90-second rounds starting at poolId * 90 seconds.
                    val startSecond = poolId * 90
                    require(
                        anchor != null && band < anchor.priceUsd &&
                        anchor.isBoundaryQuote(startSecond, band, btcMarket) &&
                        entryTime != null && entryTime >= anchor.publishTime &&
                        entryTime < startSecond + 90
                    ) { "Live entry has invalid oracle metadata" }
                }
                else require(currentPool != null && poolId == currentPool && anchor == null && entryTime == null) { "Legacy entry has invalid pool metadata" }
                val entry = PredictionLedgerEntry(
                    id = id, poolId = poolId, direction = PredictionDirection.valueOf(item.getString("direction")),
                    stakeUsd = quoteAmount(BigDecimal(item.getString("stakeUsd")), false), entryQuote = probability(BigDecimal(item.getString("entryQuote"))),
                    entryPriceUsd = quoteAmount(BigDecimal(item.getString("entryPriceUsd")), false), oracleSourceId = source,
                    anchorOracleQuote = anchor, entryPublishTime = entryTime,
                    bandUsd = band, forecastSigmaUsd = forecastSigma,
                    btcMarket = btcMarket,
                )
                // put returns the earlier value for the key, so anything other than null means a
                // duplicate ID.
                require(entries.put(id, entry) == null) { "Duplicate open entry" }
            }
            val closedJson = v.getJSONArray("closedIds"); require(closedJson.length() <= MAX_CLOSED_IDS) { "Too many closed entry IDs" }
            val closed = linkedSetOf<String>()
            // A closed ID must be unique and must not also appear among the open entries.
            for (i in 0 until closedJson.length()) { val id = closedJson.getString(i); requireEntryId(id); require(closed.add(id) && id !in entries) { "Duplicate or reopened entry ID" } }
            val closedPools = linkedSetOf<Long>()
            if (version >= 3) {
                val array = v.getJSONArray("closedLivePools"); require(array.length() <= MAX_CLOSED_IDS) { "Too many closed pool IDs" }
                // A closed pool ID must be nonnegative, unique and not later than the current
                // pool.
                for (i in 0 until array.length()) array.getLong(i).let { id -> require(id >= 0 && currentPool != null && id <= currentPool && closedPools.add(id)) { "Invalid closed pool ID" } }
                require(entries.values.none { it.poolId in closedPools }) { "Closed pool has open entries" }
                // Within each pool, all live entries must carry identical anchor, band, forecast
                // and market flag.
                require(entries.values.filter { it.isLive }.groupBy { it.poolId }.values.all { rows -> rows.map { listOf(it.anchorOracleQuote, it.bandUsd, it.forecastSigmaUsd, it.btcMarket) }.distinct().size == 1 }) { "Live pool opening observations or bands disagree" }
            }
            val currentEntries = entries.values.filter { it.isLive && it.poolId == currentPool }
            // From version 4 the terms are read from the snapshot; a missing key fails, and an
            // explicit null means no terms are locked.
            val currentTerms = if (version < 4) currentEntries.firstOrNull()?.let { PredictionPoolTerms(requireNotNull(it.anchorOracleQuote), it.bandUsd, it.forecastSigmaUsd, it.btcMarket) }
            else v.run { require(has("currentLivePoolTerms")) { "Prediction pool terms are missing" }; if (isNull("currentLivePoolTerms")) null else getJSONObject("currentLivePoolTerms").let { term ->
                require(version < 5 || term.has("forecastSigmaUsd")) { "Current prediction volatility forecast is missing" }
                val anchor = term.getJSONObject("anchorOracleQuote")
                val termBand = term.getString("bandUsd").toDouble()
                PredictionPoolTerms(
                    PredictionOracleQuote(anchor.getDouble("priceUsd"), anchor.getDouble("confidenceUsd"), anchor.getLong("publishTime"), anchor.getString("sourceId")),
                    termBand, if (version >= 5 && !term.isNull("forecastSigmaUsd")) term.getString("forecastSigmaUsd").toDouble() else null,
                    if (version >= 7) term.getBoolean("btcMarket") else termBand >= 20.0,
                )
            } }
            // Applies the same band, forecast, anchor and boundary rules to the stored terms as to
            // entries, using currentPool * 90 as the pool's start second.
            currentTerms?.let { term -> require(
                requireNotNull(currentPool) in 0L until 102_481_911_520_608L &&
                term.bandUsd.let { it.isFinite() && it > 0.0 && (!term.btcMarket || it in 0.01..100.0) && BigDecimal.valueOf(it).stripTrailingZeros().scale() <= 2 } &&
                term.bandUsd < term.anchorOracleQuote.priceUsd &&
                (term.forecastSigmaUsd == null || (term.forecastSigmaUsd.isFinite() && term.forecastSigmaUsd > 0.0 && term.forecastSigmaUsd <= 240.0)) &&
                term.anchorOracleQuote.isBoundaryQuote(currentPool * 90, term.bandUsd, term.btcMarket)
            ) { "Invalid current pool targets" } }
            // Open live entries of the current pool need terms, and those terms must match every
            // such entry.
            require(currentEntries.isEmpty() || currentTerms != null && currentEntries.all { it.anchorOracleQuote == currentTerms.anchorOracleQuote && it.bandUsd == currentTerms.bandUsd && it.forecastSigmaUsd == currentTerms.forecastSigmaUsd && it.btcMarket == currentTerms.btcMarket }) { "Current live entries disagree with pool targets" }
            val history = mutableListOf<PredictionHistoryRow>(); require(v.has("poolStakedUsd") && v.has("historyComplete")) { "Prediction ledger snapshot is incomplete" }
            // Only complete history loads, which is what lets the closing-row check below run.
            val complete = v.getBoolean("historyComplete"); require(complete) { "Incomplete legacy prediction history is unsupported" }
            require(v.optJSONArray("withdrawals")?.length() in setOf(null, 0)) { "External withdrawal snapshots are no longer supported" }
            val h = v.getJSONArray("history"); require(h.length() <= MAX_HISTORY) { "Too many history rows" }
            val seenHistory = hashSetOf<String>()
            // Each history ID must be unique and canonical, and a txHash field may only be missing
            // or null.
            for (i in 0 until h.length()) { val item = h.getJSONObject(i); val id = item.getString("id"); requireEntryId(id); require(seenHistory.add(id)) { "Duplicate history ID" }; require(!item.has("txHash") || item.isNull("txHash")) { "External transaction history is no longer supported" }
                val createdAt = if (item.isNull("createdAtMillis")) null else item.getLong("createdAtMillis"); val completedAt = if (item.isNull("completedAtMillis")) null else item.getLong("completedAtMillis")
                requireTime(createdAt); requireTime(completedAt)
                history += PredictionHistoryRow(id, PredictionHistoryKind.valueOf(item.getString("kind")),
                    PredictionHistoryStatus.valueOf(item.getString("status")), quoteAmount(BigDecimal(item.getString("amountUsd")), true),
                    if (item.isNull("realizedPnlUsd")) null else signedQuoteAmount(BigDecimal(item.getString("realizedPnlUsd"))),
                    if (item.isNull("poolId")) null else item.getLong("poolId"), if (item.isNull("entryId")) null else item.getString("entryId"), createdAt, completedAt)
            }
            // Funding rows must have the exact shape recordLocalUsdc writes: confirmed, positive,
            // no pool, entry or PnL, and equal created and completed times.
            history.filter { it.kind == PredictionHistoryKind.LOCAL_USDC_ADD || it.kind == PredictionHistoryKind.LOCAL_USDC_WITHDRAW }.forEach { row ->
                require(version >= 6 && row.id.startsWith("local:") && row.id.length > 6 && row.status == PredictionHistoryStatus.CONFIRMED && row.amountUsd.signum() > 0 && row.poolId == null && row.entryId == null && row.realizedPnlUsd == null && row.createdAtMillis != null && row.createdAtMillis == row.completedAtMillis) { "Invalid local USDC funding record" }
            }
            // With no current pool there may be no open entries, no outcome and no realized pool
            // PnL.
            require(currentPool != null || entries.isEmpty() && outcome == null && realized.signum() == 0) { "An unopened ledger cannot contain pool state" }

            // Reconciliation: funding of 100 with 10 still staked and lifetime PnL of +5 requires
            // available to be exactly 95.000000.
            val openStaked = entries.values.fold(ZERO) { sum, entry -> sum + entry.stakeUsd }
            val fundingNet = history.fold(ZERO) { sum, row -> when (row.kind) {
                PredictionHistoryKind.LOCAL_USDC_ADD -> sum + row.amountUsd
                PredictionHistoryKind.LOCAL_USDC_WITHDRAW -> sum - row.amountUsd
                else -> sum
            } }
            val currentStaked = entries.values.filter { it.poolId == currentPool }.fold(ZERO) { sum, entry -> sum + entry.stakeUsd }
            // The stored pool total cannot be less than the stakes still open in the current pool.
            require(poolStaked == null || poolStaked >= currentStaked) { "Pool stake total is incomplete" }
            require(available + openStaked == fundingNet + lifetime) { "Prediction ledger balance does not reconcile" }
            // Each closed ID needs exactly one trade-out, settlement or refund row, since close is
            // only ever reached together with one such row.
            if (complete) closed.forEach { id -> require(history.count { it.entryId == id && (it.kind == PredictionHistoryKind.TRADE_OUT || it.kind == PredictionHistoryKind.SETTLEMENT_WIN || it.kind == PredictionHistoryKind.SETTLEMENT_LOSS || it.kind == PredictionHistoryKind.REFUND) } == 1) { "Closed entry history is incomplete" } }
            return PredictionWalletLedger(available, currentPool, realized, poolStaked, lifetime, outcome, entries.toMap(), closed.toSet(), history.toList(), complete, closedPools.toSet(), currentTerms)
        }

        // Checks the sign, at most six decimals, then sets scale 6. The precision check comes
        // first, so UNNECESSARY never has to round: "1.5" becomes 1.500000, and "0.0000001" is
        // rejected.
        private fun quoteAmount(value: BigDecimal, allowZero: Boolean): BigDecimal {
            val signum = value.signum(); require(signum > 0 || allowZero && signum == 0) { "USD quote amount must be ${if (allowZero) "nonnegative" else "positive"}" }
            require(value.stripTrailingZeros().scale() <= 6) { "USD quote amount exceeds six decimals" }; return value.setScale(6, RoundingMode.UNNECESSARY)
        }
        // Like quoteAmount but allows any sign, for PnL values.
        private fun signedQuoteAmount(value: BigDecimal): BigDecimal { require(value.stripTrailingZeros().scale() <= 6) { "USD quote amount exceeds six decimals" }; return value.setScale(6, RoundingMode.UNNECESSARY) }
        // Accepts a probability in (0, 1] with at most 18 decimals and stores it at scale 18, so
        // 0.5 becomes 0.500000000000000000.
        private fun probability(value: BigDecimal): BigDecimal { require(value > BigDecimal.ZERO && value <= BigDecimal.ONE) { "Entry quote must be in (0, 1]" }; require(value.stripTrailingZeros().scale() <= 18) { "Entry quote exceeds 18 decimals" }; return value.setScale(18, RoundingMode.UNNECESSARY) }
        // Rejects blank IDs and IDs with leading or trailing whitespace such as " a".
        private fun requireEntryId(id: String) { require(id.isNotBlank() && id == id.trim()) { "Entry ID must be nonblank and canonical" } }
        // A null time is accepted, so the optional timestamps of legacy exits may be omitted.
        private fun requireTime(atMillis: Long?) { atMillis?.let { require(it > 0L) { "Event time must be positive when supplied" } } }
    }
}
