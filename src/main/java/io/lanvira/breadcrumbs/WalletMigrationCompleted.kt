/*
 * A wallet breadcrumb marking a completed wallet migration, with an empty data map.
 */
package io.lanvira.breadcrumbs

import kotlinx.datetime.Clock

/**
 * Wallet migration completed successfully.
 */
public data class WalletMigrationCompleted(
    private val instantMillis: Long = Clock.System.now().toEpochMilliseconds(),
) : WalletBreadcrumb {
    override val event: String = "wallet.migration.completed"
    /**
     * Supplied millis, or epoch milliseconds at construction by default.
     */
    override val timestamp: Long = instantMillis
    override val data: Map<String, String> = emptyMap()

}
