/*
 * Suspending source of an access token for an expected user id.
 */
package com.ixmerio.app.data

interface PantaAccessTokenProvider {
    suspend fun freshToken(expectedUserId: String): String
}
