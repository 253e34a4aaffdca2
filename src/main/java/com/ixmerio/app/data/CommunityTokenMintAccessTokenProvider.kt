package com.ixmerio.app.data

/**
 * Supplies access tokens used for token mint checks.
 */
interface CommunityTokenMintAccessTokenProvider {
    /** Returns a fresh access token for `expectedUserId`. */
    suspend fun freshToken(expectedUserId: String): String?
}
