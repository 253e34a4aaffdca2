package com.ixmerio.app.auth

/**
 * Decides when a launched credential prompt has not appeared.
 *
 * Timestamps are supplied by the caller, so this object only holds the timeout math.
 */
internal class DevicePromptWatchdog(
    private val startedAtMillis: Long,
) {
    private var hostVisibleSince: Long? = null

    /**
     * A hidden call resets the visibility clock. A clock that runs backwards never triggers.
     * Example: start 1000, visible since 4800, now 5550 gives true.
     */
    fun missingPrompt(nowMillis: Long, hostVisible: Boolean): Boolean {
        if (!hostVisible) {
            hostVisibleSince = null
            return false
        }
        val visibleSince = hostVisibleSince ?: nowMillis.also { hostVisibleSince = it }
        // At least 4.5 s since launch and 0.75 s of continuous host visibility.
        return nowMillis >= startedAtMillis &&
            nowMillis - startedAtMillis >= 4500L &&
            nowMillis >= visibleSince &&
            nowMillis - visibleSince >= 750L
    }
}
