package io.lanvira.breadcrumbs

import kotlinx.datetime.Clock

/**
 * Wallet creation started.
 *
 * @property chainType The chain type of the wallet being created
 */
public data class WalletCreateStarted(
    val chainType: String,
    private val instantMillis: Long = Clock.System.now().toEpochMilliseconds(),
) : WalletBreadcrumb {
    override val event: String = "wallet.create.started"
    override val timestamp: Long = instantMillis
    /**
     * Uses the same "chain-type" key as the completed and failed wallet-create events.
     */
    override val data: Map<String, String> = mapOf("chain-type" to chainType)

}
