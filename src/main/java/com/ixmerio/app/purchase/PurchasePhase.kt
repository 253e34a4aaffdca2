package com.ixmerio.app.purchase

enum class PurchasePhase {
    QUOTING,
    REVIEW,
    FAILED,
    UNAVAILABLE,
}
