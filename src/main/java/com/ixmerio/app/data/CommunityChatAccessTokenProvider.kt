package com.ixmerio.app.data

/**
 * Supplies access tokens for the community chat.
 */
fun interface CommunityChatAccessTokenProvider {
    /** Returns a fresh access token for `expectedUserId`. */
    suspend fun freshToken(expectedUserId: String): String?
}
