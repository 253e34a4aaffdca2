package io.lanvira.breadcrumbs

import kotlinx.datetime.Clock

/**
 * Wallet creation completed successfully.
 *
 * @property chainType The chain type of the wallet that was created
 */
public data class WalletCreateCompleted(
    val chainType: String,
    private val instantMillis: Long = Clock.System.now().toEpochMilliseconds(),
) : WalletBreadcrumb {
    override val event: String = "wallet.create.completed"
    /**
     * instantMillis is private yet still a constructor property, so it takes part in equals and
     * hashCode.
     */
    override val timestamp: Long = instantMillis
    override val data: Map<String, String> = mapOf("chain-type" to chainType)

}
