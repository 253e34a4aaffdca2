/*
 * Checks the prediction wallet ledger's money rules. Settling a live pool pays a winner the stake
 * divided by its entry quote and pays a loser nothing. An unsettled pool is refunded only after a
 * delay, and a ledger near its saved-size limit refuses a new stake. Timestamps follow a 90-second
 * grid: pool n opens at n × 90 seconds, while ledger calls take milliseconds.
 */
package com.ixmerio.app.screens

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PredictionRoundSettlementTest {
    private val pool = 20_000_000L
    private val start = pool * 90
    /**
     * Pool 20,000,000 opens at 1,800,000,000 seconds, and the anchor quote is stamped at that
     * opening second.
     */
    private val anchor = PredictionOracleQuote(3_000.0, 0.5, start)

    /** A funded ledger with 10 staked on [direction] 10 s into the pool. */
    private fun staked(direction: PredictionDirection): PredictionWalletLedger {
        val now = start * 1_000 + 10_000
        val round = PredictionPreviewRound.liveForPool(pool, anchor, now, 4.0, 3.2)
            .ingest(PredictionOracleQuote(3_001.0, 0.5, start + 9), now)
        // 100 funded minus the 10 stake leaves 90 available while the entry is open.
        return PredictionWalletLedger.empty().creditLocalUsdc("fund", BigDecimal("100"), 1L)
            .enterLive("e1", round, direction, BigDecimal("10"), now)
    }

    @Test
    fun aWinningPositionIsPaidStakeOverItsEntryQuoteAndALosingOneNothing() {
        // The pool ends one 90-second slot after it opens, and settlement happens one second after
        // the end.
        val end = (pool + 1) * 90
        val settledAt = end * 1_000 + 1_000
        val above = PredictionOracleQuote(3_010.0, 0.5, end)

        val won = staked(PredictionDirection.ABOVE)
        // The expected win is the 10 stake divided by the entry's quote, cut down to six decimals.
        // A quote of 0.4, for example, would pay 25.000000.
        val payout = BigDecimal("10").divide(won.openEntries.single().entryQuote, 6, java.math.RoundingMode.DOWN)
        val wonSettled = won.settleLivePool(pool, above, settledAt)
        // After a win the available balance is the unstaked 90 plus that payout, at scale 6.
        assertEquals(BigDecimal("90.000000") + payout, wonSettled.availableQuoteUsd)
        assertEquals(PredictionHistoryKind.SETTLEMENT_WIN, wonSettled.history.last().kind)

        val lost = staked(PredictionDirection.BELOW).settleLivePool(pool, above, settledAt)
        assertEquals(BigDecimal("90.000000"), lost.availableQuoteUsd)
        assertEquals(PredictionHistoryKind.SETTLEMENT_LOSS, lost.history.last().kind)
    }

    @Test
    fun anUnsettledPoolIsRefundedOnlyAfterItsRetryPeriod() {
        val ledger = staked(PredictionDirection.AROUND)
        // Here end is in milliseconds: (pool + 1) × 90,000.
        val end = (pool + 1) * 90_000

        // Ten seconds after the end is too early to cancel, so the call is refused.
        assertThrows(IllegalStateException::class.java) { ledger.cancelLivePool(pool, end + 10_000) }
        // Once the refund delay has passed, the full 100 is back, including the 10 that was
        // staked.
        val refunded = ledger.cancelLivePool(pool, end + PredictionWalletLedger.LIVE_REFUND_DELAY_MILLIS)
        assertEquals(BigDecimal("100.000000"), refunded.availableQuoteUsd)
        assertEquals(PredictionHistoryKind.REFUND, refunded.history.last().kind)
    }

    /** A saved ledger of [trades] lost 1 USD stakes, funded by one request [fundId]. */
    private fun snapshot(trades: Int, fundId: String): String {
        // Each trade number becomes a UUID-shaped id; 1 gives
        // 00000001-0000-4000-8000-000000000000.
        val ids = (1..trades).map { "%08d-0000-4000-8000-000000000000".format(it) }
        val history = listOf("""{"id":"local:$fundId","kind":"LOCAL_USDC_ADD","status":"CONFIRMED","amountUsd":"${trades + 10}","createdAtMillis":1,"completedAtMillis":1}""") +
            ids.map { """{"id":"settle:$it","kind":"SETTLEMENT_LOSS","status":"CONFIRMED","amountUsd":"0","realizedPnlUsd":"-1","poolId":1,"entryId":"$it","createdAtMillis":1,"completedAtMillis":1}""" }
        // The balances agree with the history: trades + 10 was funded, 1 was lost per trade, and
        // 10 remains. Each trade adds one history entry and one closed id, so the saved size grows
        // by a fixed step per trade.
        return """{"version":8,"availableQuoteUsd":"10","currentPoolId":null,"realizedPoolPnlUsd":"0","poolStakedUsd":"0","lifetimeRealizedPnlUsd":"-$trades","finalizedOutcome":null,""" +
            """"openEntries":[],"closedIds":[${ids.joinToString(",") { "\"$it\"" }}],"closedLivePools":[],"currentLivePoolTerms":null,"history":[${history.joinToString(",")}],"historyComplete":true}"""
    }

    @Test
    fun aLedgerNearItsSnapshotLimitRefusesAStakeItCouldNotReloadOnceSettled() {
        // The length of the JSON the ledger writes after loading a snapshot with that many trades.
        fun saved(trades: Int) = PredictionWalletLedger.fromJson(snapshot(trades, "fund")).toJson().length
        // The most trades whose saved size stays below 1,000,000 characters, minus one to leave
        // room.
        val trades = (1_000_000 - saved(0)) / (saved(2) - saved(1)) - 1
        // Pads the funding id with zeros so the saved ledger ends about 50 characters short of
        // 1,000,000.
        val full = PredictionWalletLedger.fromJson(snapshot(trades, "fund" + "0".repeat(1_000_000 - 50 - saved(trades))))
        val next = runCatching { full.beginPool(2).stake("next", 2, PredictionDirection.ABOVE, BigDecimal.ONE, BigDecimal("0.5"), BigDecimal("3000")) }
        // Settled, that stake's ledger would be too large to load again.
        next.getOrNull()?.let { staked -> PredictionWalletLedger.fromJson(staked.settle("next", PredictionDirection.BELOW, 2L).toJson()) }
        // The test passes only when the stake itself threw IllegalStateException.
        assertTrue(next.exceptionOrNull() is IllegalStateException)
    }
}
