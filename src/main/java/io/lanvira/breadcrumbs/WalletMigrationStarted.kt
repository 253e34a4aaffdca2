/*
 * Breadcrumb for the start of a wallet migration, stamped with the given epoch millis or else the
 * current clock time, with no extra data.
 */
package io.lanvira.breadcrumbs

import kotlinx.datetime.Clock

data class WalletMigrationStarted(
    private val instantMillis: Long = Clock.System.now().toEpochMilliseconds(),
) : WalletBreadcrumb {
    override val event: String = "wallet.migration.started"
    override val timestamp: Long = instantMillis
    override val data: Map<String, String> = emptyMap()
}
