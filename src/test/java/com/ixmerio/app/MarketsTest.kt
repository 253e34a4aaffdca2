/*
 * Exercises the Stocks list and stock detail against MarketBackend, whose static switches the
 * tests flip and close() restores. The activity is lazy, so a test can set those switches before
 * the launch. Market data arrives in real time, so await alternates wall-clock sleeps with idling
 * the main looper. rows() turns the list's semantics into "SYMBOL price" strings for the
 * assertions to compare. Dialog controls are read from the latest dialog's own view tree.
 */
package com.ixmerio.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import eleven.stubs.MarketBackend
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The Stocks tab and stock detail against the market backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MarketsTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity by lazy { launchSignedIn(controller = controller) }

    // A live activity would go on taking market data into the next test.
    @After
    fun close() {
        MarketBackend.paused = false
        MarketBackend.quoteLagSeconds = 0
        controller.pause().stop().destroy()
        settle()
    }

    private fun await(what: String, condition: () -> Boolean) {
        // The deadline is 20 s of wall-clock time. On timeout, check throws IllegalStateException
        // with the current rows in its message.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; rows ${rows()}" }
            // The sleep gives background work real time to finish; idling 100 ms of looper time
            // then applies what it posted.
            Thread.sleep(50)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
    }

    private fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    // The stock rows on screen, as "SYMBOL price".
    private fun rows() = activity.composeNodes().mapNotNull { node ->
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.singleOrNull()?.takeIf { it.startsWith("Open ") && it != "Open account" }
            ?.let { "${it.removePrefix("Open ")} ${texts(node).first { text -> text.startsWith("$") || text == "—" }}" }
    }

    private fun openStocks() {
        requireNotNull(activity.described("Stocks")).click()
        await("the stock list") { rows().isNotEmpty() }
    }

    /**
     * Matches a node by an exact text entry or by a description containing the text; first()
     * throws when the latest dialog has none.
     */
    private fun dialogNode(text: String) = ShadowDialog.getLatestDialog().window!!.decorView.composeNodes()
        .first { text in texts(it) || text in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /**
     * Requiring a Selected property, even a false one, keeps other nodes with the same lone text
     * from matching the tab.
     */
    private fun tab(label: String) = activity.composeNodes().first { texts(it) == listOf(label) && it.config.getOrNull(SemanticsProperties.Selected) != null }

    @Test
    fun stocksListLoadsLiveAndUpdatesFromTheStream() {
        openStocks()
        await("live prices") { activity.shows("Prices updating automatically") }
        val first = rows().first()
        // The row itself is passed as the failure message, so a mismatch shows what came first.
        assertTrue(first, first.startsWith("MSFT $"))
        await("a streamed price") { rows().first() != first }
    }

    @Test
    fun searchFiltersAndSortSelectTheRows() {
        openStocks()
        requireNotNull(activity.described("Sort stocks by price")).click()
        await("rows by price") { rows().first().startsWith("COST ") }

        tab("xStocks").click()
        await("xStocks rows") { rows().all { it.substringBefore(' ').endsWith("x") } }

        tab("All").click()
        requireNotNull(activity.described("Search stocks")).click()
        // The search text is set through the field's semantics action, so no keyboard input is
        // needed.
        dialogNode("Search by stock name or symbol").config[SemanticsActions.SetText].action!!(AnnotatedString("nvidia"))
        dialogNode("Done").click()
        // The symbols are sorted before comparing, so the rows' own order does not matter.
        await("the search result") { rows().map { it.substringBefore(' ') }.sorted() == listOf("NVDA", "NVDA", "NVDAx") }

        requireNotNull(activity.described("Search and filter stocks")).click()
        dialogNode("Reset").click()
        dialogNode("Gainers").click()
        dialogNode("Done").click()
        // Gainers are read from the catalog at this moment; a null changePercent counts as 0, so
        // it is not a gainer.
        val up = activity.elevenModel.repository.catalog.value.filter { (it.quote.changePercent?.signum() ?: 0) > 0 }.map { it.symbol }
        await("gainers only") { rows().isNotEmpty() && rows().all { it.substringBefore(' ') in up } }
    }

    @Test
    fun watchAndUnwatchAStock() {
        openStocks()
        requireNotNull(activity.described("Watch MSFT")).click()
        // This checks the model, not the screen; click() has already settled.
        assertTrue(activity.elevenModel.watched.value.any { it.value.startsWith("robinhood:") })
        requireNotNull(activity.described("Search and filter stocks")).click()
        dialogNode("Watchlist only").click()
        dialogNode("Done").click()
        assertEquals(listOf("MSFT"), rows().map { it.substringBefore(' ') })

        requireNotNull(activity.described("Unwatch MSFT")).click()
        assertTrue(activity.elevenModel.watched.value.isEmpty())
        // The Watchlist only filter is still on, so unwatching the last stock leaves the
        // empty-state text.
        assertTrue(activity.shows("No watched stocks match"))
    }

    @Test
    fun openAStockAndSwitchChartRanges() {
        openStocks()
        requireNotNull(activity.described("Open MSFT")).click()
        fun chart() = activity.composeNodes().firstNotNullOfOrNull { node ->
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.singleOrNull()?.takeIf { it.startsWith("Price chart") }
        }
        // "Price chart, 0 points" is the description before any data, so waiting for a change
        // waits for the first points.
        await("the one-day chart") { chart() != "Price chart, 0 points" }
        val oneDay = chart()
        assertTrue(activity.shows("The chart shows the underlying share price."))

        tab("1W").click()
        assertTrue(tab("1W").isSelected)
        // The week chart may pass through the empty description, or keep the day's points for a
        // while, so both are excluded.
        await("the one-week chart") { chart() != "Price chart, 0 points" && chart() != oneDay }
        assertNotEquals(oneDay, chart())
    }

    @Test
    fun streamDropsAndReconnects() {
        openStocks()
        await("live prices") { activity.shows("Prices updating automatically") }
        // dropStreams ends the open streams; the app shows the interruption and then reconnects
        // without any further step from the test.
        MarketBackend.dropStreams()
        await("the interruption") { activity.shows("Market data interrupted · reconnecting") }
        await("the reconnection") { activity.shows("Prices updating automatically") }
    }

    @Test
    fun staleQuotesExpire() {
        // Quotes 290 s old at delivery stay fresh for 10 s; with no newer catalog they go. (The
        // Featured Robinhood quotes the app keeps warm are fresher, so xStocks show it.)
        MarketBackend.quoteLagSeconds = 290
        openStocks()
        tab("xStocks").click()
        await("a price") { rows().first().startsWith("TSLAx $") }
        MarketBackend.paused = true
        // These 30 real-time passes let deliveries already in flight land before the test clock
        // jumps.
        repeat(30) { Thread.sleep(100); ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS) }
        // The app checks every 5 s of real time; the quotes' age counts on the test clock.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
        await("the expiry") { rows().first() == "TSLAx —" }
        // The expiry applies to every xStock in the catalog, not just the top row.
        assertTrue(activity.elevenModel.repository.catalog.value.filter { it.symbol.endsWith("x") }.all { it.quote.price == null })
    }
}
