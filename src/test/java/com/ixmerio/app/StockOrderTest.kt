package com.ixmerio.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ixmerio.app.screens.PreviewWalletStore
import com.ixmerio.core.stock.StockId
import eleven.stubs.LanviraService
import eleven.stubs.PurchaseBackend
import eleven.stubs.WalletBackend
import java.math.BigDecimal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Buying and selling a stock token on the order screen, with the signed-in user's own wallet. */
@RunWith(RobolectricTestRunner::class)
class StockOrderTest {
    /**
     * The same controller is passed to launchSignedIn so close can pause, stop and destroy exactly
     * the activity the test used.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * Lazy, so the factory field is cleared immediately before this test's launch rather than once
     * for the class.
     */
    private val activity by lazy {
        // The default view model factory keeps the first application it was given, while each test has its own.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        launchSignedIn(controller = controller)
    }

    @After
    fun close() {
        PurchaseBackend.quoteSeconds = 30
        // Lifecycle calls go in Android's order, then settle runs whatever work the teardown
        // posted to the main looper.
        controller.pause().stop().destroy()
        settle()
    }

    /**
     * Finds the node by content description; the failure names the description that was missing.
     */
    private fun press(description: String) = requireNotNull(activity.described(description)) { "No $description" }.click()

    /**
     * For buttons labelled only by text: the node must carry that exact text and a click action,
     * so a plain label with the same words is skipped.
     */
    private fun tap(text: String) = activity.composeNodes().first { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } && node.config.getOrNull(SemanticsActions.OnClick) != null
    }.click()

    /** Opens the order of NVDAx on [side] from its detail screen and types [amount] once the options are in. */
    private fun order(side: String, amount: String) {
        activity.elevenModel.openStock(StockId("backed:NVDAx"))
        awaitApp { activity.shows("$side NVDAx") }
        tap("$side NVDAx")
        // The keypad is used only once the payment asset shows, which marks the options as loaded.
        awaitApp { activity.described("Payment asset SOL") != null }
        // Each character becomes a key description: "0.1" presses Key 0, Key . and Key 1; an empty
        // amount presses nothing.
        amount.forEach { press(if (it == '.') "Key ." else "Key $it") }
    }

    private fun buy(amount: String = "0.1") {
        order("Buy", amount)
        tap("Buy now")
    }

    @Test
    fun buyNowSignsSendsAndShowsTheNotice() {
        buy()
        awaitApp { activity.described("Bought NVDAx") != null }
        // The order screen closed: the detail shows again.
        assertTrue(activity.shows("Sell NVDAx"))
    }

    @Test
    fun aPreviewBuySettlesFromTheFundedPreviewWalletAndIsListedOnTheAccountTab() {
        // Home's refresh funds the debug preview wallet; a buy on the order screen then pays from it.
        press("Refresh activity")
        // A buy of 10 after Home's refresh has funded the preview wallet.
        buy("10")
        awaitApp { activity.described("Bought NVDAx") != null }
        // Back leaves the detail so the Account tab can be opened from the tab bar.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        press("Account")
        awaitApp { activity.described("Preview NVDAx purchase") != null }
        val userId = requireNotNull((activity.application as IxmeRioApplication).auth.state.value.userId)
        // compareTo ignores scale, so a stored 10.00 still equals 10; single() also requires
        // exactly one recorded purchase.
        assertEquals(0, BigDecimal(10).compareTo(PreviewWalletStore.read(activity, userId).purchases.single().spentUsd))
    }

    @Test
    fun aSaleIsQuotedEditedAndExecuted() {
        WalletBackend.deposit(activity.solanaWallet.address, "NVDAx", "StubNVDAxMint1111111111111111111111111111111", BigDecimal(3), BigDecimal(135))
        order("Sell", "1")
        tap("Get quote")
        awaitApp { activity.shows("Sell 1 NVDAx") }
        // Delete removes the typed 1 and Key 2 makes the amount 2, so the new quote must read Sell
        // 2 NVDAx.
        press("Edit quote")
        press("Delete")
        press("Key 2")
        tap("Get quote")
        awaitApp { activity.shows("Sell 2 NVDAx") }
        tap("Sell now")
        awaitApp { activity.shows("View transaction on Solscan") }
    }

    @Test
    fun thePaymentAssetAndTheDestinationChange() {
        // An empty amount, so the asset and token can be changed before anything is typed.
        order("Buy", "")
        press("Payment asset SOL")
        press("Pay with USDC on Solana, $125.00")
        awaitApp { activity.described("Payment asset USDC") != null }
        press("Stock token NVDAx")
        // Choosing NVDA as the received token changes the token row's description from NVDAx to
        // NVDA.
        press("Receive NVDA")
        awaitApp { activity.described("Stock token NVDA") != null }
        press("Key 5")
        tap("Buy now")
        awaitApp { activity.described("Bought NVDAx") != null }
    }

    @Test
    fun theQuoteInReviewRefreshes() {
        WalletBackend.deposit(activity.solanaWallet.address, "NVDAx", "StubNVDAxMint1111111111111111111111111111111", BigDecimal.ONE, BigDecimal(135))
        order("Sell", "1")
        tap("Get quote")
        awaitApp { activity.shows("Sell 1 NVDAx") }
        // The first quote's id, kept to tell a refreshed quote from it.
        val first = activity.elevenModel.purchaseState.value.quote?.id
        // Moves the app's clock 15 seconds; a different quote id afterwards shows the review
        // fetched a new quote by itself while still showing Sell 1.
        settle(15_000)
        awaitApp { activity.elevenModel.purchaseState.value.quote?.id.let { it != null && it != first } }
        assertTrue(activity.shows("Sell 1 NVDAx"))
    }

    @Test
    fun anExpiredQuoteAndABroadcastFailureShowTheirMessages() {
        // With a zero lifetime the quote has expired by the time Buy now submits, so nothing is
        // bought.
        PurchaseBackend.quoteSeconds = 0
        buy()
        awaitApp { activity.shows("This quote has expired. Nothing was bought.") }
        PurchaseBackend.quoteSeconds = 30
        // A valid quote again, but the next Solana send fails once; the app shows the
        // uncertain-result message and marks the submission as ambiguous.
        LanviraService.failNextSolanaSends(1)
        tap("Buy now")
        awaitApp { activity.shows("The wallet result is uncertain. Eleven will check status and will not submit again.") }
        assertTrue(activity.elevenModel.purchaseState.value.ambiguousSubmission)
    }

    @Test
    fun theBuyNoticeOpensItsTransaction() {
        buy()
        awaitApp { activity.described("Bought NVDAx") != null }
        press("Bought NVDAx")
        // The notice opens a view intent whose URL must carry a transaction id after the prefix,
        // not the bare prefix.
        val opened = shadowOf(activity).nextStartedActivity.dataString.orEmpty()
        assertTrue(opened, opened.startsWith("https://solscan.io/tx/"))
        assertNotEquals("https://solscan.io/tx/", opened)
    }
}
