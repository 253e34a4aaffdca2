/*
 * Stores a user's community profile for a mint; toDraft copies only the name, symbol and possibly
 * null image URI into a LaunchTokenDraft.
 */
package com.ixmerio.app.tokenlaunch

import com.ixmerio.app.screens.LaunchTokenDraft

data class StoredTokenLaunchCommunityProfile(
    val userId: String,
    val mintAddress: String,
    val name: String,
    val symbol: String,
    val imageUri: String?,
) {
    fun toDraft(): LaunchTokenDraft {
        return LaunchTokenDraft(
            imageUri = imageUri,
            name = name,
            symbol = symbol,
        )
    }
}
