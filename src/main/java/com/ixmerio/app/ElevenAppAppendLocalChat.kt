/*
 * Appends a chat message to the local community store and copies the store's returned list into UI
 * state, reporting success as a Boolean.
 */
package com.ixmerio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixmerio.app.screens.CommunityChatMessage
import com.ixmerio.app.screens.CommunityLocalChatStore

private fun appendEleven555LocalChatMessage(
    text: String,
    authenticatedUserId: String?,
    mainSolanaAddress: String?,
    hasChristmasChatAccess: Boolean,
    context: Context,
    localUiClearInProgress: MutableState<Boolean>,
    localCommunityChatMessages: MutableState<List<CommunityChatMessage>>,
): Boolean {
    // A missing user or wallet, no chat access, or a clear in progress all return false before the
    // store is touched.
    val userId = authenticatedUserId ?: return false
    val senderWallet = mainSolanaAddress ?: return false
    if (!hasChristmasChatAccess || localUiClearInProgress.value) return false
    // A null result from append yields false and leaves the UI list unchanged.
    return CommunityLocalChatStore.append(context, userId, senderWallet, text)
        ?.also { messages -> localCommunityChatMessages.value = messages }
        ?.let { true }
        ?: false
}
