package com.ixmerio.app.purchase

/** One step the user's wallet carries out for a purchase, in [index] order. */
interface PurchaseAction {
    val id: String
    val index: Int
    val kind: PurchaseActionKind
    val network: PurchaseNetwork
    val walletAddress: String
}
