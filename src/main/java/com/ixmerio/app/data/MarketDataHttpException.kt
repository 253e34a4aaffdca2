package com.ixmerio.app.data

import java.io.IOException

/**
 * HTTP failure from the market data service. Only the status code enters
 * the message.
 */
internal class MarketDataHttpException(
    val statusCode: Int,
) : IOException("Market data service returned HTTP $statusCode.")
