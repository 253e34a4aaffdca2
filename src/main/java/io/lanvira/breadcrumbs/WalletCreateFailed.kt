package io.lanvira.breadcrumbs

import kotlinx.datetime.Clock

/**
 * Wallet creation failed.
 *
 * @property chainType The chain type of the wallet that failed to be created
 */
public data class WalletCreateFailed(
    val chainType: String,
    val error: String,
    private val instantMillis: Long = Clock.System.now().toEpochMilliseconds(),
) : WalletBreadcrumb {
    override val event: String = "wallet.create.failed"
    override val timestamp: Long = instantMillis
    /**
     * Both fields go in as given; an empty chainType or error still yields an entry with an empty
     * value.
     */
    override val data: Map<String, String> = mapOf(
        "chain-type" to chainType,
        "error" to error,
    )

}
