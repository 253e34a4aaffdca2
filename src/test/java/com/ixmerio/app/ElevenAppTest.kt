/*
 * Drives MainActivity's root navigation through its Compose semantics. Each test starts from a
 * signed-in activity, finds nodes by content description, and clicks them. It then checks both the
 * model's tab value and the dock node's Selected flag. Every click settles the looper, so the next
 * read sees the recomposed screen.
 */
package com.ixmerio.app

import com.ixmerio.core.stock.StockId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ElevenAppTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own controller, and the
     * launch and first settle run before the test body.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity = launchSignedIn(controller = controller).also { settle() }

    // A live activity would go on taking market data into the next test.
    @After
    fun close() {
        controller.pause().stop().destroy()
        // Settling after destroy runs what teardown posted now, rather than in the next test.
        settle()
    }

    @Test
    fun stockDockSwitchesBetweenTheRootTabs() {
        listOf("Stocks" to RootTab.Markets, "Predictions" to RootTab.Predictions, "Community" to RootTab.Community,
            "Account" to RootTab.Account, "Home" to RootTab.Home).forEach { (label, tab) ->
            requireNotNull(activity.described(label)).click()
            // The model check shows the click reached the model; the Selected check shows the dock
            // recomposed to match it.
            assertEquals(tab, activity.elevenModel.tab.value)
            assertTrue(requireNotNull(activity.described(label)).isSelected)
        }
    }

    @Test
    fun accountCenterOpensFromTheHeaderAndItsBackClosesIt() {
        requireNotNull(activity.described("Community")).click()
        requireNotNull(activity.described("Open account")).click()
        assertTrue(activity.shows("Account center"))
        // While the account center is open the dock is not composed, so no node carries this
        // description.
        assertNull(activity.described("Community"))

        requireNotNull(activity.described("Back")).click()
        assertTrue(requireNotNull(activity.described("Community")).isSelected)
        assertTrue(!activity.shows("Account center"))
    }

    @Test
    fun backFromAnOpenStockReturnsToTheTabItWasOpenedFrom() {
        requireNotNull(activity.described("Stocks")).click()
        activity.elevenModel.openStock(StockId("robinhood:AAPL"))
        settle()
        assertNull(activity.described("Stocks"))

        // Unlike click(), a back press through the dispatcher does not settle, hence the explicit
        // settle() after it.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertTrue(requireNotNull(activity.described("Stocks")).isSelected)
    }
}
