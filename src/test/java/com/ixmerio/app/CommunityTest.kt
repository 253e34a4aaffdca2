package com.ixmerio.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.ixmerio.app.auth.UserWallet
import com.ixmerio.app.auth.WalletChain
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
    private val activity = launchSignedIn()
    private val application = activity.application as IxmeRioApplication

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            settle()
            Thread.sleep(20)
        }
    }

    private fun type(field: String, text: String) {
        requireNotNull(requireNotNull(activity.described(field)).config.getOrNull(SemanticsActions.SetText)?.action)(AnnotatedString(text))
        settle()
    }

    private fun openMint(userId: String, mint: String) {
        Stubs.startAll()
        application.accessTokens = TransferAccessTokenProvider { "session-$it" }
        activity.elevenModel.setWalletSession(userId, listOf(UserWallet(WalletChain.SOLANA, "Vote111111111111111111111111111111111111111", "w-$userId")))
        requireNotNull(activity.described("Community")).click()
        await { activity.described("Token mint address") != null }
        type("Token mint address", mint)
        requireNotNull(activity.described("Open token")).click()
    }

    @Test
    fun aPastedCommunityMintOpensItsDetailPage() {
        openMint("user-open", "solana:MemoSq4gqABAXKb96qnH8TysNcWxMyWCqXgDLGmfcHr")
        await { activity.shows("Mint MemoSq4gqABAXKb96qnH8TysNcWxMyWCqXgDLGmfcHr") }
        await { activity.shows("Live Chat") && activity.described("Close token details") != null }
    }

    @Test
    fun anInvalidMintIsRefused() {
        openMint("user-invalid", "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA")
        await { activity.shows("This token isn't a community token.") }
        type("Token mint address", "https://solscan.io/token/not-a-key")
        requireNotNull(activity.described("Open token")).click()
        await { activity.shows("This is not a Solana token address.") }
    }

    @Test
    fun chatShowsMessagesPostsOneAndRetriesAfterAFailure() = runBlocking {
        Stubs.startAll()
        application.accessTokens = TransferAccessTokenProvider { "session-$it" }
        backend("POST", "/v1/community-chat/spxtr/join", "{}")
        backend("POST", "/v1/community-chat/spxtr/messages", "{\"text\":\"Hello from the elves\"}")
        val chat = application.communityChat
        val watching = launch(Dispatchers.IO) { chat.watchCommunityChatBridge("chat-fan") }
        val hello = withTimeout(30_000) { chat.state.first { state -> state.messages.any { it.text == "Hello from the elves" } } }
        assertEquals("elf", hello.messages.first { it.text == "Hello from the elves" }.authorName)
        assertTrue(chat.sendAfterJoining("chat-fan", "  Merry minting  ".trim()))
        assertTrue(chat.state.value.messages.any { it.isMine && it.text == "Merry minting" })
        backend("POST", "/test/community-chat/fail/1000")
        withTimeout(30_000) { chat.state.first { it.error != null } }
        backend("POST", "/test/community-chat/fail/0")
        chat.refreshCommunityChatBridge("chat-fan")
        assertNull(chat.state.value.error)
        watching.cancel()
    }

    private fun backend(method: String, path: String, body: String? = null) {
        val connection = URL("http://127.0.0.1:8787$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer session-elf")
        body?.let { connection.doOutput = true; connection.outputStream.use { out -> out.write(it.toByteArray()) } }
        check(connection.responseCode == 200)
    }
}
