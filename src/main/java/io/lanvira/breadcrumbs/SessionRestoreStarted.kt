/*
 * An auth breadcrumb marking the start of a session restore, carrying no data.
 */
package io.lanvira.breadcrumbs

import kotlinx.datetime.Clock

/**
 * Session restore started.
 */
public data class SessionRestoreStarted(
    private val instantMillis: Long = Clock.System.now().toEpochMilliseconds(),
) : AuthBreadcrumb {
    override val event: String = "auth.session_restore.started"
    /**
     * Construction-time epoch milliseconds unless the caller passes one.
     */
    override val timestamp: Long = instantMillis
    override val data: Map<String, String> = emptyMap()

}
