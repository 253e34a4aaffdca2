package io.lanvira.breadcrumbs

import kotlinx.datetime.Clock

/**
 * Wallet migration failed.
 *
 * @property error The error message describing why the migration failed
 * @property successCount The number of wallets that were successfully migrated
 */
public data class WalletMigrationFailed(
    val error: String,
    val successCount: Int,
    private val instantMillis: Long = Clock.System.now().toEpochMilliseconds(),
) : WalletBreadcrumb {
    override val event: String = "wallet.migration.failed"
    override val timestamp: Long = instantMillis
    /**
     * Data values must be strings, so successCount is converted with toString; for example 3
     * becomes "3" and -1 stays "-1".
     */
    override val data: Map<String, String> = mapOf(
        "error" to error,
        "success-count" to successCount.toString(),
    )

}
