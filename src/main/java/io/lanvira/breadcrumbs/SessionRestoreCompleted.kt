/*
 * An auth breadcrumb marking a completed session restore, with an empty data map.
 */
package io.lanvira.breadcrumbs

import kotlinx.datetime.Clock

/**
 * Session successfully restored.
 */
public data class SessionRestoreCompleted(
    private val instantMillis: Long = Clock.System.now().toEpochMilliseconds(),
) : AuthBreadcrumb {
    override val event: String = "auth.session_restore.completed"
    /**
     * Defaults to the epoch-millisecond time at construction.
     */
    override val timestamp: Long = instantMillis
    override val data: Map<String, String> = emptyMap()

}
