/*
 * Checks, without any screen, the rules the token launch code keeps for the debug preview token:
 * which draft TokenLaunchUiPreviewStore saves and what it reads back, and which link
 * tokenLaunchExplorerDestination gives. Both tests vary the draft's symbol against the preview
 * result's mint address.
 */
package com.ixmerio.app

import org.robolectric.RuntimeEnvironment
import com.ixmerio.app.screens.LaunchTokenDraft
import com.ixmerio.app.screens.tokenLaunchExplorerDestination
import com.ixmerio.app.screens.tokenLaunchUiPreviewResult
import com.ixmerio.app.tokenlaunch.TokenLaunchUiPreviewStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenLaunchRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val wallet = "Vote111111111111111111111111111111111111111"
    private val draft = LaunchTokenDraft(name = "Christmas", symbol = "chtms", description = "A token")

    @Test
    fun onlyThePreviewTokenIsSavedAndItComesBackAsSaved() {
        val mint = tokenLaunchUiPreviewResult().mintAddress
        assertTrue(TokenLaunchUiPreviewStore.save(context, "user-1", wallet, draft, mint))
        val read = TokenLaunchUiPreviewStore.read(context, "user-1", wallet)!!
        // The symbol is read back upper-cased: "chtms" comes back as "CHTMS".
        assertEquals(listOf("Christmas", "CHTMS", mint, "A token"), listOf(read.name, read.symbol, read.mintAddress, read.description))
        // The same mint with any other symbol is refused and save returns false.
        assertEquals(false, TokenLaunchUiPreviewStore.save(context, "user-1", wallet, draft.copy(symbol = "OTHER"), mint))
    }

    @Test
    fun explorerLinkIsTheBackendPageForThePreviewAndSolscanOtherwise() {
        val confirmed = tokenLaunchUiPreviewResult()
        // Only a matching draft and this base URL give base plus /explorer; another symbol gives a
        // transaction link, and another base URL gives null.
        assertEquals("http://127.0.0.1:8787/explorer", tokenLaunchExplorerDestination(draft, confirmed, "http://127.0.0.1:8787")!!.url)
        assertTrue(tokenLaunchExplorerDestination(draft.copy(symbol = "X"), confirmed, "http://127.0.0.1:8787")!!.url
            .startsWith("https://solscan.io/tx/"))
        assertEquals(null, tokenLaunchExplorerDestination(draft, confirmed, "http://example.com"))
    }
}
