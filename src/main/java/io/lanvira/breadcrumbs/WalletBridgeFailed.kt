package io.lanvira.breadcrumbs

import kotlinx.datetime.Clock

/**
 * Wallet bridge operation failed.
 *
 * @property operation The name of the bridge operation that failed
 * @property errorMessage The error message describing why the operation failed
 */
public data class WalletBridgeFailed(
    val operation: String,
    val errorMessage: String,
    private val instantMillis: Long = Clock.System.now().toEpochMilliseconds(),
) : WalletBreadcrumb {
    override val event: String = "wallet.bridge.failed"
    override val timestamp: Long = instantMillis
    /**
     * Keys are hyphenated, so errorMessage appears as "error-message"; the map is built once at
     * construction and never recomputed.
     */
    override val data: Map<String, String> = mapOf(
        "operation" to operation,
        "error-message" to errorMessage,
    )

}
