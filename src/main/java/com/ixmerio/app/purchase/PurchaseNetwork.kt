package com.ixmerio.app.purchase

enum class PurchaseNetwork(val displayName: String) {
    SOLANA("Solana"),
}
