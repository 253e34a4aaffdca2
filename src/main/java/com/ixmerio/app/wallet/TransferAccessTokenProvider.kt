package com.ixmerio.app.wallet

/**
 * Supplies the signed-in user's access token for the transfer backend.
 */
fun interface TransferAccessTokenProvider {
    /** A fresh access token for `expectedUserId`, or null when that user is not signed in. */
    suspend fun freshToken(expectedUserId: String): String?
}
