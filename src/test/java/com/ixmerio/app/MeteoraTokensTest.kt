/*
 * Checks the token list opened from the Stocks tab: ordered loading, search and the filter dialog,
 * an opened token's chart ranges and description, and recovery after a failed load. It also checks
 * the meteoraUsdVolume formatter. Each test calls start() to launch signed in and open the list,
 * then until() polls in real time with a settle between checks. rows() reads each row's name and
 * direction from its content description, and dialog() reads the latest dialog's nodes.
 */
package com.ixmerio.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.ixmerio.app.screens.meteoraUsdVolume
import eleven.stubs.MeteoraApis
import java.math.BigDecimal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MeteoraTokensTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    /** Ends the activity, so no frame is left pending for the next test. */
    @After
    fun finish() {
        controller.pause().stop().destroy()
        settle()
    }

    private fun start(): MainActivity {
        return launchSignedIn(controller = controller).also {
            requireNotNull(it.described("Stocks")).click()
            // withText takes the first node whose texts include the label and throws if there is
            // none.
            it.composeNodes().withText("Meteora").click()
        }
    }

    private fun until(done: () -> Boolean) {
        // There are up to 100 passes of 100 ms real sleep, each followed by settle's 500 ms of
        // looper time. If the condition still fails, the final assertTrue fails the test.
        repeat(100) { if (done()) return; Thread.sleep(100); settle() }
        assertTrue(done())
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun List<SemanticsNode>.withText(text: String) = first { text in it.texts() }

    /** The Meteora rows' token names, top to bottom. */
    private fun MainActivity.rows() = composeNodes().mapNotNull {
        it.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()
            ?.let { label -> Regex("Open (.+) token details\\. .*, (\\w+)$").find(label)?.destructured?.let { (name, move) -> "$name $move" } }
    }

    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView.composeNodes()

    /**
     * dialog() is re-read for each label, so each click finds nodes as recomposed after the click
     * before it.
     */
    private fun choose(vararg labels: String) = labels.forEach { dialog().withText(it).click() }

    @Test
    fun meteoraListLoadsTheTopTokensByVolume() {
        val activity = start()
        // The test waits for five rows but checks only the top four.
        until { activity.rows().size >= 5 }
        assertEquals(listOf("Pixel Otter up", "Night Heron down", "Copper Kettle up", "Lumen Moth down"), activity.rows().take(4))
        assertTrue(activity.shows("\$1.8M"))
        // A volume that rounds up to a thousand of one unit shows as one of the next.
        assertEquals("\$1M", meteoraUsdVolume(BigDecimal("999960")))
        // The same rounding applies at the billion boundary.
        assertEquals("\$1B", meteoraUsdVolume(BigDecimal("999960000")))
    }

    @Test
    fun meteoraSearchGainersLosersAndSort() {
        val activity = start()
        until { activity.rows().isNotEmpty() }
        requireNotNull(activity.described("Search and filter tokens")).click()
        val search = dialog().first { "Search by token name or symbol" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        // The query is padded and mixed-case, yet a single row is expected to match.
        requireNotNull(search.config[SemanticsActions.SetText].action)(AnnotatedString("  velvet FOX "))
        settle()
        assertEquals(listOf("Velvet Fox up"), activity.rows())

        // Reset runs first so the search from above no longer narrows the Losers list.
        choose("Reset", "Losers", "Change: low to high")
        assertEquals(listOf("Quiet Comet down", "Lumen Moth down", "Tin Robot down"), activity.rows().take(3))
        choose("Gainers", "Name A–Z", "Done")
        assertEquals(listOf("Amber Wolf up", "Brass Owl up", "Clover Yak up"), activity.rows().take(3))
        assertTrue(activity.rows().all { it.endsWith(" up") } && activity.shows("Filters"))
    }

    @Test
    fun openedTokenShowsItsChartRangesAndDescription() {
        val activity = start()
        until { activity.rows().size > 1 }
        requireNotNull(activity.composeNodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.first()?.startsWith("Open Night Heron") == true }).click()
        val clock = Regex("\\d\\d:\\d\\d")
        // The test waits until exactly four texts read as two digits, a colon and two digits.
        until { activity.composeNodes().flatMap { it.texts() }.count(clock::matches) == 4 }
        requireNotNull(activity.described("1W token trend")).click()
        // Four dates a week apart: the one-week chart, not the day's chart under date labels.
        until { activity.composeNodes().flatMap { it.texts() }.filter(Regex("[A-Z][a-z]{2} \\d+")::matches).distinct().size == 4 }
        assertTrue(requireNotNull(activity.described("1W token trend")).isSelected)

        activity.composeNodes().first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
            .config[SemanticsActions.ScrollToIndex].action!!(3)
        until { activity.shows("Night Heron funds an open bird-sound archive. Read more at") }
    }

    @Test
    fun failedLoadShowsRetryAndRetryRecovers() {
        MeteoraApis.unavailable = true
        try {
            val activity = start()
            until { activity.shows("Tokens unavailable") }
            // The switch is turned off before Retry, so the retried load succeeds.
            MeteoraApis.unavailable = false
            activity.composeNodes().withText("Retry").click()
            until { activity.rows().size >= 5 }
            assertTrue(!activity.shows("Tokens unavailable"))
        } finally {
            // MeteoraApis.unavailable is static, so the finally keeps a failed assertion from
            // leaving later tests unable to load.
            MeteoraApis.unavailable = false
        }
    }
}
