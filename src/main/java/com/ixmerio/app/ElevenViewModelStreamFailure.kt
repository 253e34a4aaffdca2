/*
 * Reports a stream failure on the main dispatcher, running at once when already there.
 */
package com.ixmerio.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ElevenViewModel.handleStreamFailure(failure: Exception) {
    withContext(Dispatchers.Main.immediate) {
        streamInterrupted(failure)
    }
}
