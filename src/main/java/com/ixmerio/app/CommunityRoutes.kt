package com.ixmerio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixmerio.app.data.CommunityTokenMintStatus
import com.ixmerio.app.data.CommunityTokenMintValidation
import com.ixmerio.app.screens.CommunityChatScreen
import com.ixmerio.app.screens.CommunityScannedTokenPurchase
import com.ixmerio.app.screens.CommunityScreen
import com.ixmerio.app.screens.CommunityTokenDetailScreen
import com.ixmerio.app.screens.communityChatFeed
import kotlinx.coroutines.launch

/**
 * The state holders of the app screen that the community routes read and write (ElevenApp's).
 */
internal class CommunityRouteHolders(
    val selectedCommunityTokenMint: MutableState<String?>,
    val communityChatVisible: MutableState<Boolean>,
    val communityBuyVisible: MutableState<Boolean>,
    val communitySellVisible: MutableState<Boolean>,
    val communityBuyError: MutableState<String?>,
    val communitySellError: MutableState<String?>,
    val communityMintValidation: MutableState<CommunityTokenMintValidation?>,
    val communityScannedPurchases: MutableState<List<CommunityScannedTokenPurchase>>,
)

/**
 * The Community tab: a scanned or pasted mint is checked with the backend (mint validation) for the
 * signed-in user and opens only when it is a community token.
 */
@Composable
internal fun CommunityTabRoute(model: ElevenViewModel, application: IxmeRioApplication, holders: CommunityRouteHolders) {
    val userId by model.sessionUserId.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    val open = remember(holders) {
        OpenCommunityTokenRef(
            holders.selectedCommunityTokenMint, holders.communityChatVisible, holders.communityBuyVisible,
            holders.communitySellVisible, holders.communityBuyError, holders.communitySellError,
        )
    }
    CommunityScreen(
        onLaunchToken = {},
        onDraftToken = {},
        draftToken = null,
        draftTokenMint = null,
        draftTokenOrigin = null,
        previouslyPurchasedTokens = emptyList(),
        scannedPurchases = holders.communityScannedPurchases.value,
        onTokenScanned = { mint ->
            val user = userId
            if (user == null) {
                message = "Sign in to open community tokens."
            } else scope.launch {
                message = null
                val validation = application.communityMints.validate(user, mint)
                holders.communityMintValidation.value = validation
                message = when (validation.status) {
                    CommunityTokenMintStatus.VALID -> null.also { open(mint) }
                    CommunityTokenMintStatus.INVALID -> "This token isn't a community token."
                    CommunityTokenMintStatus.AUTH_REQUIRED -> "Sign in again to open this token."
                    CommunityTokenMintStatus.UNAVAILABLE -> "Couldn't check this token. Try again."
                }
            }
        },
        onOpenScannedToken = open,
        onDeleteScannedToken = {},
        onClearAllData = {},
        message = message,
    )
}

/** A token's detail page; its chat is the backend's live chat room. */
@Composable
internal fun CommunityTokenDetailRoute(model: ElevenViewModel, application: IxmeRioApplication, mintAddress: String, holders: CommunityRouteHolders) {
    val chat by application.communityChat.state.collectAsStateWithLifecycle()
    val purchase = holders.communityScannedPurchases.value.firstOrNull { it.mintAddress == mintAddress }
    CommunityTokenDetailScreen(
        tokenName = purchase?.name ?: "Creator token",
        symbol = purchase?.symbol ?: mintAddress.take(4),
        artworkUri = purchase?.imageUrl,
        owned = purchase != null,
        canPost = chat.canPost,
        chatIsLive = true,
        onClose = { holders.selectedCommunityTokenMint.value = null },
        onOpenChat = { holders.communityChatVisible.value = true },
        onBuy = { holders.communityBuyVisible.value = true },
        showBuy = false,
        description = "Mint $mintAddress",
        localPurchase = purchase,
    )
}

/**
 * The live chat: watched while it shows; a post joins the room first when the user has not joined.
 */
@Composable
internal fun CommunityChatRoute(model: ElevenViewModel, application: IxmeRioApplication, mintAddress: String, holders: CommunityRouteHolders) {
    val userId by model.sessionUserId.collectAsStateWithLifecycle()
    val repository = application.communityChat
    val chat by repository.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    LaunchedEffect(repository, userId) { repository.watchCommunityChatBridge(userId) }
    CommunityChatScreen(
        tokenName = holders.communityScannedPurchases.value.firstOrNull { it.mintAddress == mintAddress }?.name ?: "Creator token",
        symbol = mintAddress.take(4),
        artworkUri = null,
        messages = communityChatFeed(chat.messages.filterNot { it.isMine }, chat.messages.filter { it.isMine }.map {
            com.ixmerio.app.screens.CommunityChatMessage(it.id, it.authorName, it.text, it.createdAtMillis, true)
        }),
        canPost = userId != null,
        chatReady = chat.canPost,
        onClose = { holders.communityChatVisible.value = false },
        onSend = { text -> userId?.let { repository.sendAfterJoining(it, text) } ?: false },
        loading = chat.loading,
        error = chat.error?.message,
        sending = chat.sending,
        onRetry = { scope.launch { repository.refreshCommunityChatBridge(userId) } },
    )
}
