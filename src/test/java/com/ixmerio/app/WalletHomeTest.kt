package com.ixmerio.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.ixmerio.app.wallet.TransferAccessTokenProvider
import com.ixmerio.app.wallet.TransferDraft
import com.ixmerio.app.wallet.TransferSessionIdentity
import com.ixmerio.app.wallet.WalletAssetId
import com.ixmerio.app.wallet.WalletNetworkId
import eleven.stubs.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Home wallet jobs, each with its own wallet on the backend stand-in (balances start at $500). */
@RunWith(RobolectricTestRunner::class)
class WalletHomeTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * launchSignedIn waits until the wallets are ready, so the address and user id below can be
     * read at once.
     */
    private val activity = launchSignedIn(controller = controller)
    private val application = activity.application as IxmeRioApplication

    // A live activity would go on taking market data into the next test.
    @After
    fun close() {
        controller.pause().stop().destroy()
        settle()
    }

    /**
     * Declared after activity because initializers run in order; solanaWallet throws if the
     * session holds no Solana wallet.
     */
    private val address = activity.solanaWallet.address
    private val userId = requireNotNull(application.auth.state.value.userId)

    private fun signIn() {
        Stubs.startAll()
        // $500.00 on Home means the wallet and its balance have loaded.
        await { activity.shows("$500.00") }
    }

    /**
     * Settles without moving the clock by a set step and gives up after 30 s of wall time.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            settle()
            Thread.sleep(20)
        }
    }

    private fun type(field: String, text: String) {
        // Does not wait: the field must already be on screen, and the node must have a SetText
        // action.
        requireNotNull(requireNotNull(activity.described(field)).config.getOrNull(SemanticsActions.SetText)?.action)(AnnotatedString(text))
        settle()
    }

    /** A transfer through the app's transfer calls, with a plain token, so another user can send too. */
    private fun sendFromApp(userId: String, from: String, to: String, amount: String) = runBlocking {
        // The signed-in provider is kept so it can be put back after the transfer.
        val signedIn = application.accessTokens
        // Tokens become "session-" followed by the provider's argument, so a transfer can be made
        // for a user who is not signed in.
        application.accessTokens = TransferAccessTokenProvider { "session-$it" }
        // The session names wallet "w-" plus the user id on Solana mainnet, sending from the given
        // address.
        val session = TransferSessionIdentity.create(userId, "w-$userId", WalletNetworkId.SOLANA_MAINNET, from)
        // The draft is prepared first and the prepared transfer then submitted, as the send screen
        // does.
        submitTransfer(application, prepareTransfer(application, TransferDraft.create(session, WalletAssetId.SOLANA_USDC, to, amount)))
        application.accessTokens = signedIn
    }

    @Test
    fun balanceAndActivityShow() {
        signIn()
        await { activity.shows("Received SOL") }
        // Besides the SOL receipt, the starting activity lists a +125 USDC row.
        assertTrue(activity.shows("+125 USDC"))
    }

    @Test
    fun copyAddressPutsItOnTheClipboard() {
        signIn()
        requireNotNull(activity.described("Copy Solana wallet address")).click()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(address, clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun refreshShowsNewActivity() {
        signIn()
        // Another user sends 7 USDC to this wallet; it appears only after the refresh.
        sendFromApp("user-other", "SysvarC1ock11111111111111111111111111111111", address, "7")
        requireNotNull(activity.described("Refresh activity")).click()
        await { activity.shows("+7 USDC") }
    }

    @Test
    fun receiveShowsTheAddressAndItsQrCode() {
        signIn()
        requireNotNull(activity.described("Add, receive crypto")).click()
        assertTrue(activity.shows(address))
        assertNotNull(activity.described("QR code of your Solana address"))
    }

    @Test
    fun sendPreparesReviewsSubmitsAndIsConfirmed() {
        signIn()
        requireNotNull(activity.described("Send crypto")).click()
        type("Recipient address", "SysvarC1ock11111111111111111111111111111111")
        type("Amount", "0.5")
        requireNotNull(activity.described("Review")).click()
        await { activity.shows("Review transfer") }
        requireNotNull(activity.described("Confirm and send")).click()
        await { activity.shows("Transfer confirmed") }
        requireNotNull(activity.described("Done")).click()
        // After Done the home balance reads $425.00 instead of $500.00.
        await { activity.shows("$425.00") }
    }

    @Test
    fun aBadAddressAndAZeroAmountAreRefused() {
        signIn()
        requireNotNull(activity.described("Send crypto")).click()
        type("Recipient address", "not-a-solana-address")
        type("Amount", "1")
        requireNotNull(activity.described("Review")).click()
        // An address that is not a Solana address is refused before review.
        await { activity.shows("Enter a valid Solana address.") }
        type("Recipient address", "SysvarC1ock11111111111111111111111111111111")
        type("Amount", "0")
        requireNotNull(activity.described("Review")).click()
        // With a valid address, an amount of 0 is refused next.
        await { activity.shows("Enter an amount above zero.") }
    }

    /**
     * Matches a node by exact text that also has a click action, so plain text with the same words
     * is skipped.
     */
    private fun tapText(text: String) = activity.composeNodes().first { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } && node.config.getOrNull(SemanticsActions.OnClick) != null
    }.click()

    @Test
    fun practiceUsdcMovedToPredictionsIsListedAndOpensThePredictionBalance() {
        signIn()
        requireNotNull(activity.described("Predictions")).click()
        // The prediction balance is found by the start of its description, since the rest of it is
        // not fixed here.
        await { activity.composeNodes().any { node -> node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.startsWith("Balance 0.00 USDC") } } }
        activity.composeNodes().first { node -> node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.startsWith("Balance 0.00 USDC") } }.click()
        tapText("Add")
        "40".forEach { requireNotNull(activity.described("Enter $it")).click() }
        tapText("Continue")
        await { activity.shows("Added USDC") }
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        requireNotNull(activity.described("Home")).click()
        // Home now lists the move to predictions; tapping it opens the Predictions tab.
        await { activity.shows("To predictions") }
        tapText("To predictions")
        await { activity.shows("Added USDC") }
        assertEquals(RootTab.Predictions, activity.elevenModel.tab.value)
    }

    @Test
    fun historyListsTheTransfer() {
        signIn()
        // The user's own wallet sends 12.5 USDC, so the history must list it as -12.5 USDC.
        sendFromApp(userId, address, "SysvarC1ock11111111111111111111111111111111", "12.5")
        requireNotNull(activity.described("See all transfers")).click()
        assertTrue(activity.shows("Transfers"))
        await { activity.shows("-12.5 USDC") }
    }
}
