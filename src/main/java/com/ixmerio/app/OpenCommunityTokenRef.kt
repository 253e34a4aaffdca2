/*
 * Forwards a mint address to openCommunityToken along with six captured state holders, so that one
 * object can serve as the (String) -> Unit callback for opening a community token.
 */
package com.ixmerio.app

import androidx.compose.runtime.MutableState

internal class OpenCommunityTokenRef(
    private val selectedCommunityTokenMint: MutableState<String?>,
    private val communityChatVisible: MutableState<Boolean>,
    private val communityBuyVisible: MutableState<Boolean>,
    private val communitySellVisible: MutableState<Boolean>,
    private val communityBuyError: MutableState<String?>,
    private val communitySellError: MutableState<String?>,
) : (String) -> Unit {
    /**
     * The argument arrives as mint and is passed on as mintAddress.
     */
    override fun invoke(mint: String) = openCommunityToken(
        selectedCommunityTokenMint = selectedCommunityTokenMint,
        communityChatVisible = communityChatVisible,
        communityBuyVisible = communityBuyVisible,
        communitySellVisible = communitySellVisible,
        communityBuyError = communityBuyError,
        communitySellError = communitySellError,
        mintAddress = mint,
    )
}
