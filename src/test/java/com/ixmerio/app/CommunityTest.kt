/*
 * Robolectric tests of the Community screens and the community chat, driven through Compose
 * semantics against the Stubs servers. The helpers open the Community tab, type into fields by
 * invoking their SetText action, and tap nodes by content description after waiting for each to
 * appear. The chat test calls the local backend on port 8787 directly to join, post messages and
 * switch failures on and off. The preview-token tests fund the debug preview wallet with Home's
 * refresh or seed PreviewWalletStore directly, then check PreviewWalletStore and
 * CommunityScannedTokenPurchaseStore.
 */
package com.ixmerio.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.SemanticsProperties
import com.ixmerio.app.screens.CommunityScannedTokenPurchaseStore
import com.ixmerio.app.screens.PreviewCommunityCashAsset
import com.ixmerio.app.screens.PreviewCommunityTradeSide
import com.ixmerio.app.screens.PreviewWalletStore
import com.ixmerio.app.screens.tokenLaunchUiPreviewResult
import java.math.BigDecimal
import java.util.UUID
import org.robolectric.shadows.ShadowToast
import com.ixmerio.app.wallet.TransferAccessTokenProvider
import eleven.stubs.Stubs
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Community jobs against the backend stand-in, whose community tokens are the two memo mints. */
@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    /**
     * Built anew for each test, since JUnit makes one instance per test method.
     */
    private val activity = launchSignedIn()
    private val application = activity.application as IxmeRioApplication

    /**
     * Polls the condition, settling the UI and sleeping 20 ms between checks, and fails with
     * "Timed out" after 30 seconds.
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
        // Sets the text through the field's SetText semantics action instead of key events. It
        // fails if the field is missing or has no such action, and settle lets Compose apply the
        // new text.
        requireNotNull(requireNotNull(activity.described(field)).config.getOrNull(SemanticsActions.SetText)?.action)(AnnotatedString(text))
        settle()
    }

    private val userId = requireNotNull(application.auth.state.value.userId)

    /**
     * Starts the Stubs, then opens Community and waits until the mint field exists, so later type
     * calls find it.
     */
    private fun openCommunity() {
        Stubs.startAll()
        requireNotNull(activity.described("Community")).click()
        await { activity.described("Token mint address") != null }
    }

    private fun openMint(mint: String) {
        openCommunity()
        type("Token mint address", mint)
        requireNotNull(activity.described("Open token")).click()
    }

    /**
     * Taps each description in order, waiting for each to appear; the keypad sequence ".", "1"
     * enters 0.1.
     */
    private fun tap(vararg descriptions: String) = descriptions.forEach {
        await { activity.described(it) != null }
        requireNotNull(activity.described(it)).click()
    }

    private val previewMint = tokenLaunchUiPreviewResult().mintAddress

    /**
     * Reads the persisted store on every call, so it sees trades the UI has written since.
     */
    private fun held() = PreviewWalletStore.read(application, userId).communityHeldQuantity(previewMint)

    @Test
    fun aPastedCommunityMintOpensItsDetailPage() {
        // The solana: prefix is accepted: the detail page shows the bare mint.
        openMint("solana:MemoSq4gqABAXKb96qnH8TysNcWxMyWCqXgDLGmfcHr")
        await { activity.shows("Mint MemoSq4gqABAXKb96qnH8TysNcWxMyWCqXgDLGmfcHr") }
        await { activity.shows("Live Chat") && activity.described("Close token details") != null }
    }

    @Test
    fun anInvalidMintIsRefused() {
        // An address the backend doesn't list as a community token gets one message; text that
        // isn't a Solana address at all gets another.
        openMint("TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA")
        await { activity.shows("This token isn't a community token.") }
        type("Token mint address", "https://solscan.io/token/not-a-key")
        requireNotNull(activity.described("Open token")).click()
        await { activity.shows("This is not a Solana token address.") }
    }

    @Test
    fun chatShowsMessagesPostsOneAndRetriesAfterAFailure() = runBlocking {
        Stubs.startAll()
        // Access tokens become "session-<user>". The test posts as chat-fan, while backend()
        // authenticates as "session-elf", so the seeded message's author is "elf".
        application.accessTokens = TransferAccessTokenProvider { "session-$it" }
        backend("POST", "/v1/community-chat/spxtr/join", "{}")
        backend("POST", "/v1/community-chat/spxtr/messages", "{\"text\":\"Hello from the elves\"}")
        val chat = application.communityChat
        // The watcher runs on IO in a child coroutine and is cancelled at the end; otherwise
        // runBlocking would wait for it forever.
        val watching = launch(Dispatchers.IO) { chat.watchCommunityChatBridge("chat-fan") }
        val hello = withTimeout(30_000) { chat.state.first { state -> state.messages.any { it.text == "Hello from the elves" } } }
        assertEquals("elf", hello.messages.first { it.text == "Hello from the elves" }.authorName)
        // The test trims the text itself, so this checks that sending works, not trimming.
        assertTrue(chat.sendAfterJoining("chat-fan", "  Merry minting  ".trim()))
        assertTrue(chat.state.value.messages.any { it.isMine && it.text == "Merry minting" })
        // Switches on backend chat failures, so the watcher must publish an error; after the
        // second fail call, a refresh must clear it.
        backend("POST", "/test/community-chat/fail/1000")
        withTimeout(30_000) { chat.state.first { it.error != null } }
        backend("POST", "/test/community-chat/fail/0")
        chat.refreshCommunityChatBridge("chat-fan")
        assertNull(chat.state.value.error)
        watching.cancel()
    }

    @Test
    fun aDoubleTappedSendPostsTheMessageOnce() {
        application.accessTokens = TransferAccessTokenProvider { "session-$it" }
        openMint("solana:MemoSq4gqABAXKb96qnH8TysNcWxMyWCqXgDLGmfcHr")
        val openChat = { activity.composeNodes().firstOrNull { node ->
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.startsWith("Open chat for") }
        } }
        await { openChat() != null }
        requireNotNull(openChat()).click()
        await { activity.described("Write a chat message") != null }
        type("Write a chat message", "Two taps, one post")
        // Takes the send action once and calls it twice with no settle in between, so both calls
        // see the same screen state.
        val send = requireNotNull(requireNotNull(activity.described("Send message")).config.getOrNull(SemanticsActions.OnClick)?.action)
        send()
        send()
        val mine = { application.communityChat.state.value.messages.count { it.isMine && it.text == "Two taps, one post" } }
        // Waits for the first post and for sending to finish, then settles for two more seconds so
        // any second post would show up before counting.
        await { mine() > 0 && !application.communityChat.state.value.sending }
        val end = System.currentTimeMillis() + 2_000
        while (System.currentTimeMillis() < end) { settle(); Thread.sleep(20) }
        assertEquals(1, mine())
    }

    /** Funds the debug preview wallet with Home's refresh and buys 0.1 SOL of the preview token. */
    private fun buyPreviewToken() {
        tap("Refresh activity")
        openMint("eleven://token/chtms")
        tap("Buy", ".", "1", "Review Purchase", "Confirm Purchase")
        await { activity.described("Christmas purchase complete") != null }
    }

    @Test
    fun buyingThePreviewTokenPaysFromThePreviewWallet() {
        buyPreviewToken()
        // 0.1 SOL bought 20,500 tokens. compareTo ignores BigDecimal scale, which equals would
        // not.
        assertEquals(0, held().compareTo(BigDecimal(20_500)))
        // This uses equals, so availableSol must come back as 0.3 with scale 1 (0.4 funded − 0.1
        // spent).
        assertEquals(BigDecimal("0.3"), PreviewWalletStore.read(application, userId).availableSol)
        assertTrue(activity.described("Sell") != null)
    }

    @Test
    fun aBoughtPreviewTokenIsListedOnHomeAndOpensFromTheAccountTab() {
        buyPreviewToken()
        tap("Close token details", "Home")
        await { activity.shows("Buy CHTMS") }
        // The preview token has no market metadata: its row is named by its mint.
        tap("Account", "Open ${previewMint.take(6)}")
        await { activity.shows("Mint $previewMint") }
        // Opening the token from Account switches the root tab to Community.
        assertEquals(RootTab.Community, activity.elevenModel.tab.value)
    }

    @Test
    fun sellingPreviewTokensPaysSolBack() {
        val tradeId = UUID.randomUUID().toString()
        PreviewWalletStore.refresh(application, userId)
        // Seeds a 0.1 SOL buy of 20,500 tokens in both stores under one trade id, instead of
        // buying through the UI.
        PreviewWalletStore.recordCommunityTrade(application, userId, tradeId, previewMint, PreviewCommunityCashAsset.SOL, PreviewCommunityTradeSide.BUY, BigDecimal("0.1"), BigDecimal(20_500))
        CommunityScannedTokenPurchaseStore.recordBuy(application, userId, previewMint, tradeId, receivedTokens = BigDecimal(20_500), spentUsd = BigDecimal("20.5"))
        openMint("eleven://token/chtms")
        // Sells 5000 through the keypad: 20,500 − 5,000 leaves 15,500 in both the wallet store and
        // the purchase record.
        tap("Sell", "5", "0", "0", "0", "Review Sale", "Confirm Sale")
        await { ShadowToast.getTextOfLatestToast() == "Sale complete" }
        assertEquals(0, held().compareTo(BigDecimal(15_500)))
        assertEquals(BigDecimal(15_500), CommunityScannedTokenPurchaseStore.read(application, userId).single().receivedTokens)
    }

    @Test
    fun payWithSpxtrSubmitsToTheMerchant() {
        openCommunity()
        tap("Open \$SPXTR")
        await { activity.composeNodes().any { it.config.contains(SemanticsActions.ScrollToIndex) } }
        // Scrolls the first scrollable list to index 5 with its semantics action, since a lazy
        // list composes only the items in view and "Pay Now" must be composed to be found.
        activity.composeNodes().first { it.config.contains(SemanticsActions.ScrollToIndex) }.config[SemanticsActions.ScrollToIndex].action!!(5)
        settle()
        activity.composeNodes().first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Pay Now" } }.click()
        assertEquals("\$SPXTR Pay submitted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aScannedTokenIsDeleted() {
        val mint = "MemoSq4gqABAXKb96qnH8TysNcWxMyWCqXgDLGmfcHr"
        CommunityScannedTokenPurchaseStore.record(application, userId, mint)
        openCommunity()
        // The scanned-token rows are named by the mint's first eight characters.
        tap("Delete MemoSq4g")
        await { activity.described("Open MemoSq4g") == null }
        assertTrue(CommunityScannedTokenPurchaseStore.read(application, userId).isEmpty())
    }

    private fun backend(method: String, path: String, body: String? = null) {
        val connection = URL("http://127.0.0.1:8787$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer session-elf")
        // A body is written only when one is given, and doOutput must be set before the output
        // stream is opened.
        body?.let { connection.doOutput = true; connection.outputStream.use { out -> out.write(it.toByteArray()) } }
        check(connection.responseCode == 200)
    }
}
