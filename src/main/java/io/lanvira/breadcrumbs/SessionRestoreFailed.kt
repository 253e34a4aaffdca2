package io.lanvira.breadcrumbs

import kotlinx.datetime.Clock

/**
 * Session restore failed.
 *
 * @property error The error message describing why the session restore failed
 */
public data class SessionRestoreFailed(
    val error: String,
    private val instantMillis: Long = Clock.System.now().toEpochMilliseconds(),
) : AuthBreadcrumb {
    override val event: String = "auth.session_restore.failed"
    override val timestamp: Long = instantMillis
    /**
     * The error text becomes the only entry, under the key "error", stored unmodified.
     */
    override val data: Map<String, String> = mapOf("error" to error)

}
