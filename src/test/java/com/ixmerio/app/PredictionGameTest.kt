package com.ixmerio.app

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ixmerio.app.screens.PredictionLedgerStore
import com.ixmerio.app.screens.PredictionWalletLedger
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PredictionGameTest {
    private val email = "user-${System.nanoTime()}@example.com"
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    /** The app signed in as [email]; a test may first leave what an earlier run saved for that user. */
    private val activity by lazy {
        launchSignedIn(email, controller).also {
            // Vsyncs a frame apart: Robolectric's default vsync comes at once, and the charts
            // animate every frame, so the looper would not idle until the round ends.
            ShadowChoreographer.setPostFrameCallbackDelay(16)
            settle()
        }
    }

    /**
     * Ends the activity and runs its last frame: a frame left pending would keep Compose from
     * drawing in the next test. The vsync setting is static and Robolectric does not reset it.
     */
    @After
    fun finish() {
        controller.pause().stop().destroy()
        // Calls the screens had in flight end on the main thread a moment later.
        repeat(5) { Thread.sleep(100); settle() }
        ShadowChoreographer.reset()
    }

    /** The Compose nodes of the activity and of every dialog it shows. */
    private fun nodes(): List<SemanticsNode> = (listOf(activity.window) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!! })
        .mapNotNull { rootOf(it.decorView) }.flatMap { root ->
            @OptIn(ExperimentalComposeUiApi::class) root.measureAndLayoutForTest()
            fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
            walk(root.semanticsOwner.rootSemanticsNode)
        }

    /** Lets the feeds and screens run in real time until [find] finds a node (up to [seconds]). */
    private fun <T> await(seconds: Int = 20, find: () -> T?) = (1..seconds * 10).firstNotNullOfOrNull {
        Thread.sleep(100)
        settle()
        find()
    }

    private fun text(text: String) = nodes().firstOrNull { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }

    private fun describedAs(prefix: String) = nodes().firstOrNull { node ->
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.startsWith(prefix) }
    }

    private fun price(pattern: String) = nodes().firstNotNullOfOrNull { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().firstOrNull { Regex(pattern).matches(it.text) }
    }

    @Test
    fun liveEthAndBtcRoundsShowTheirMovingPrices() {
        requireNotNull(activity.described("Predictions")).click()
        // A round shows once its feed has a live quote and the round's terms.
        assertNotNull(await(30) { describedAs("ETH price chart") })
        assertNotNull(price("\\$3,4\\d\\d\\.\\d\\d"))
        requireNotNull(text("BTC")).click()
        assertNotNull(await(30) { describedAs("BTC price chart") })
        val first = requireNotNull(price("\\$97,\\d{3}\\.\\d\\d")).text
        assertNotNull(await { price("\\$97,\\d{3}\\.\\d\\d")?.takeIf { it.text != first } })
    }

    @Test
    fun practiceUsdcIsAddedAndWithdrawnWithItsHistoryAndAWithdrawalOverTheBalanceIsRefused() {
        requireNotNull(activity.described("Predictions")).click()
        requireNotNull(await { describedAs("Balance 0.00 USDC") }).click()
        fun transfer(button: String, digits: String) {
            requireNotNull(text(button)).click()
            digits.forEach { requireNotNull(activity.described("Enter $it")).click() }
        }
        transfer("Add", "100")
        // Practice USDC is added from the wallet's own USDC (125 on the stand-in).
        assertNotNull(await { text("\$125.00 Available") })
        requireNotNull(text("Continue")).click()
        assertNotNull(await { text("Added USDC") })
        transfer("Withdraw", "30")
        requireNotNull(text("Continue")).click()
        assertNotNull(await { text("Withdrew USDC") })
        assertTrue(activity.shows("$70.00"))

        transfer("Withdraw", "71")
        assertTrue(activity.shows("Amount exceeds your balance"))
        assertNotNull(text("Continue")?.config?.getOrNull(SemanticsProperties.Disabled))
    }

    @Test
    fun pantaMarketsAreListedAndOneOpens() {
        requireNotNull(activity.described("Predictions")).click()
        requireNotNull(text("Panta")).click()
        // The first market opens once the list has loaded.
        assertNotNull(await { text("Will ETH close the month above \$3,500?") })
        // The header shows the wallet's USDC.
        assertNotNull(await { text("Balance 125.00 USDC") })

        requireNotNull(activity.described("Browse prediction markets")).click()
        requireNotNull(await { text("Will SOL trade above \$250 before the quarter ends?") }).click()
        assertNotNull(await { text("Resolves YES if SOL/USD trades above \$250 at any time before the quarter ends.") })
        assertTrue(activity.shows("31.0%"))
    }

    @Test
    fun aStakeDownSettlesWithItsResultWhoseImageIsSavedAndShared() {
        val store = PredictionLedgerStore(RuntimeEnvironment.getApplication(), BuildConfig.DEBUG)
        store.save(signInEarlier(email), predictionWalletId(null)!!, PredictionWalletLedger.empty().creditLocalUsdc("seed", BigDecimal("20"), System.currentTimeMillis()))
        requireNotNull(activity.described("Predictions")).click()

        // Entry is open in the first 45 s of each 90-second round.
        requireNotNull(await(50) { describedAs("Stake on Above, Range or Below") }).click()
        requireNotNull(await { describedAs("Below, ETH below") }).click()
        // A quote that moved since the sheet opened asks for a second tap.
        assertNotNull(await { describedAs("Balance 15.00 USDC") ?: null.also { text("Stake 5 USDC")?.click() } })

        // The round ends and settles at the stand-in's closing quote; the result sheet opens.
        val result = requireNotNull(await(100) { describedAs("Won ETH prediction, Below") ?: describedAs("Lost ETH prediction, Below") })
        assertTrue(result.config[SemanticsProperties.ContentDescription].single().contains("stake $5"))

        val image = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), image)
        requireNotNull(text("Download")).click()
        assertEquals("Saved to Pictures", await { ShadowToast.getTextOfLatestToast() })
        assertEquals("PNG", image.toByteArray().decodeToString(1, 4))

        requireNotNull(text("Share on X")).click()
        val share = requireNotNull(await { shadowOf(activity).nextStartedActivity })
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("com.twitter.android", share.`package`)
        assertEquals("com.ixmerio.app.prediction-results", share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.authority)
    }
}

private fun rootOf(view: android.view.View): ViewRootForTest? = view as? ViewRootForTest
    ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { rootOf(group.getChildAt(it)) } }
