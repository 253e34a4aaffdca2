package com.ixmerio.app.purchase

enum class PurchaseActionKind {
    SOLANA_ROUTE,
}
