package com.ixmerio.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixmerio.app.data.CommunityTokenMintValidation
import com.ixmerio.app.screens.CommunityChatMessage
import com.ixmerio.app.screens.CommunityScannedTokenPurchase
import com.ixmerio.app.screens.CommunityUiActivity
import com.ixmerio.app.screens.WalletPage

// Compose state holders of the app screen, plus the routine that opens a
// community token screen and resets its related panels.
private var boundUserId by mutableStateOf("")
private var lastBuyNoticeQuoteId by mutableStateOf("")

private var buyNotice by mutableStateOf<CompletedBuyNotice?>(null)
private var walletPage by mutableStateOf(WalletPage.HOME)
private var transferHistoryVisible by mutableStateOf(false)
private var predictionBalanceVisible by mutableStateOf(false)
private var launchTokenVisible by mutableStateOf(false)
/**
 * Null until a token is opened. Internal so other code in the module can read or set it.
 */
internal var selectedCommunityTokenMint by mutableStateOf<String?>(null)
private var communityChatVisible by mutableStateOf(false)
private var communityBuyVisible by mutableStateOf(false)
private var communitySellVisible by mutableStateOf(false)
private var communityBuyInProgress by mutableStateOf(false)
private var communityBuyError by mutableStateOf<String?>(null)
private var communitySellInProgress by mutableStateOf(false)
private var communitySellError by mutableStateOf<String?>(null)
private var communityBuyNoticeId by mutableStateOf("")
private var communityScannedPurchases by mutableStateOf<List<CommunityScannedTokenPurchase>>(emptyList())
private var communityUiActivity by mutableStateOf<List<CommunityUiActivity>>(emptyList())
/**
 * The int-specific state holder stores this counter without boxing on each update.
 */
private var localUiFlowRevision by mutableIntStateOf(0)
private var localUiClearInProgress by mutableStateOf(false)
private var localCommunityChatMessages by mutableStateOf<List<CommunityChatMessage>>(emptyList())
private var communityMintValidation by mutableStateOf(CommunityTokenMintValidation.empty())

private fun openCommunityToken(mintAddress: String) {
    // Opening a token also closes the chat, buy and sell panels, so the new token never starts
    // with the previous token's panel open.
    selectedCommunityTokenMint = mintAddress
    communityChatVisible = false
    communityBuyVisible = false
    communitySellVisible = false
    // Errors are cleared too, so a buy or sell failure from the last token does not appear under
    // the new one.
    communityBuyError = null
    communitySellError = null
}
