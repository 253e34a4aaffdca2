/*
 * Holds both prediction feeds in foreground mode until the calling coroutine is cancelled.
 */
package com.ixmerio.app

import com.ixmerio.app.data.PredictionBtcFeed
import com.ixmerio.app.data.PredictionPythFeed

import kotlinx.coroutines.awaitCancellation

internal suspend fun feedForegroundLoop() {
    val pyth = PredictionPythFeed
    pyth.startForeground()
    PredictionBtcFeed.startForeground()
    try {
        awaitCancellation()
    } finally {
        PredictionBtcFeed.stopForeground()
        pyth.stopForeground()
    }
}
