package io.lanvira.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Set ready once the SDK has settled the session at start (RealInternalAuthManager); awaitReady
 * suspends until then.
 */
internal class LanviraReadyStateManager {
    private val ready = MutableStateFlow(false)

    fun setReady(isReady: Boolean) {
        ready.value = isReady
    }

    suspend fun awaitReady() {
        ready.first { awaitReadyCondition(it) }
    }
}
