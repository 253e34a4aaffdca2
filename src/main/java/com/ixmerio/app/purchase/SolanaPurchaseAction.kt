/*
 * Models a Solana route purchase step that holds unsigned transaction bytes, which are validated
 * at construction.
 */
package com.ixmerio.app.purchase

data class SolanaPurchaseAction(
    override val id: String,
    override val index: Int,
    override val kind: PurchaseActionKind,
    override val network: PurchaseNetwork,
    override val walletAddress: String,
    /** Exposed to callers only as a copy through [unsignedTransactionBytes]. */
    private val transactionBytes: ByteArray,
    val minContextSlot: Long?,
    val lastValidBlockHeight: Long?,
) : PurchaseAction {
    init {
        // Throws IllegalArgumentException unless the network is SOLANA, the kind is SOLANA_ROUTE
        // and the byte count is within 64..4096 inclusive.
        require(
            network == PurchaseNetwork.SOLANA &&
                kind == PurchaseActionKind.SOLANA_ROUTE &&
                transactionBytes.size in 64..4096,
        )
    }

    /**
     * Copying keeps callers from altering the stored bytes.
     */
    fun unsignedTransactionBytes(): ByteArray = transactionBytes.copyOf()
}
