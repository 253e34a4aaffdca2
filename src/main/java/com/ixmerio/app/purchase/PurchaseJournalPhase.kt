package com.ixmerio.app.purchase

/**
 * Ordinals and compareTo follow declaration order, so moving a phase changes how phases compare.
 */
enum class PurchaseJournalPhase {
    PLANNED,
    COMMITTED,
    INVOKING,
    PROVIDER_INVOKED,
    RELEASING,
    BROADCAST,
    TRACKING,
}
