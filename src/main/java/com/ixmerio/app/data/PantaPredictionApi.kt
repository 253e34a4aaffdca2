/*
 * Suspending client for listing markets, fetching one market and reading a wallet's positions;
 * @Throws declares IOException for Java callers.
 */
package com.ixmerio.app.data

import java.io.IOException

interface PantaPredictionApi {
    @Throws(IOException::class)
    suspend fun markets(userId: String): List<PantaMarket>

    @Throws(IOException::class)
    suspend fun market(userId: String, marketId: String): PantaMarket

    @Throws(IOException::class)
    suspend fun positions(userId: String, wallet: String): List<PantaPosition>
}
