/*
 * Robolectric UI tests of the Account tab. Each test launches a signed-in activity, deposits
 * holdings on WalletBackend, opens the tab and checks what it shows through Compose semantics.
 * openAccount starts the Stubs, loads the live market catalog into the repository and switches
 * tabs. await polls a condition while settling the UI, within 30 seconds. opened clicks a
 * described node and returns the URI of the activity that click started.
 */
package com.ixmerio.app

import com.ixmerio.app.data.LiveMarketDataClient
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ixmerio.app.screens.PreviewWalletState
import com.ixmerio.app.screens.PreviewWalletStore
import com.ixmerio.core.stock.StockId
import com.ixmerio.core.stock.flow.StockDestination
import eleven.stubs.Stubs
import eleven.stubs.WalletBackend
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Account tab jobs, each with its own wallet on the backend stand-in ($500 to start, 1.5 devnet SOL). */
@RunWith(RobolectricTestRunner::class)
class AccountTabTest {
    /**
     * JUnit builds a new instance per test, so every test gets a fresh signed-in activity.
     */
    private val activity = launchSignedIn()
    private val application = activity.application as IxmeRioApplication

    /** Signs the wallet in with the stock catalog loaded, and opens the Account tab until it shows [text]. */
    private val address = activity.solanaWallet.address
    /**
     * Construction fails if launchSignedIn left no signed-in user.
     */
    private val userId = requireNotNull(application.auth.state.value.userId)

    private fun openAccount(text: String) {
        Stubs.startAll()
        val repository = activity.elevenModel.repository
        // catalog suspends, so it runs blocking; the prepared catalog is published before the tab
        // is selected.
        val stocks = runBlocking { LiveMarketDataClient().catalog() }.instruments.map { it.stock }
        repository.publish(repository.prepareCatalog(stocks, repository.preparationBase()))
        activity.elevenModel.selectTab(RootTab.Account)
        await { activity.shows(text) }
    }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        // The condition is checked before anything else, so a condition already true returns
        // without settling.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            settle()
            Thread.sleep(20)
        }
    }

    private fun opened(description: String): String? {
        await { activity.described(description) != null }
        requireNotNull(activity.described(description)).click()
        // Reads the intent the click started from Robolectric's shadow application; dataString is
        // its URI.
        return shadowOf(application).nextStartedActivity.dataString
    }

    @Test
    fun showsBalanceTokensStocksAndDevnetSol() {
        WalletBackend.deposit(address, "TSLAx", "StubTSLAxMint1111111111111111111111111111111", BigDecimal(2), BigDecimal(340))
        // $1,180.00 = $500 starting balance + 2 TSLAx × $340.
        openAccount("$1,180.00")
        assertTrue(activity.shows("125 USDC") && activity.shows("2 TSLAx"))
        assertTrue(activity.described("Open TSLAx") != null)
        await { activity.shows("1.5 SOL") }
    }

    @Test
    fun aHoldingOpensItsStock() {
        WalletBackend.deposit(address, "NVDAx", "StubNVDAxMint1111111111111111111111111111111", BigDecimal.ONE, BigDecimal(135))
        // $635.00 = $500 + 1 NVDAx × $135.
        openAccount("$635.00")
        requireNotNull(activity.described("Open NVDAx")).click()
        // Clicking the holding moves the stock flow to the detail of the "backed:" id for that
        // symbol.
        assertEquals(StockDestination.Detail(StockId("backed:NVDAx")), activity.elevenModel.stockFlow.destination.value)
    }

    @Test
    fun solscanLinksOpenTheWalletsAddress() {
        openAccount("$500.00")
        assertEquals("https://solscan.io/account/$address", opened("View SOL on Solscan"))
        assertEquals("https://solscan.io/token/EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v", opened("View USDC on Solscan"))
        // The devnet SOL row is awaited on its own; its link adds cluster=devnet to the same
        // address.
        await { activity.described("View devnet SOL on Solscan") != null }
        assertEquals("https://solscan.io/account/$address?cluster=devnet", opened("View devnet SOL on Solscan"))
    }

    @Test
    fun holdingTokensClearsTheLocalData() {
        // Home's refresh funds the debug preview wallet, which the Account tab lists.
        requireNotNull(activity.described("Refresh activity")).click()
        // 0.4 SOL is the preview wallet's balance after the refresh.
        openAccount("0.4 SOL")
        val tokens = activity.composeNodes().first {
            // Picks the node that both has a long-click action and shows the text "Tokens".
            SemanticsActions.OnLongClick in it.config && it.config.getOrNull(SemanticsProperties.Text)?.any { text -> text.text == "Tokens" } == true
        }
        // Calls the long-click action directly; the row must then vanish and the stored preview
        // wallet must equal a default PreviewWalletState.
        requireNotNull(tokens.config[SemanticsActions.OnLongClick].action)()
        await { !activity.shows("0.4 SOL") }
        assertEquals(PreviewWalletState(), PreviewWalletStore.read(application, userId))
    }
}
