package com.ixmerio.app.purchase

enum class PurchasePhase {
    QUOTING,
    REVIEW,
    FAILED,
    UNAVAILABLE,
    /** Options loaded, no quote asked for. */
    READY,
    /** The wallet signs and sends, and the backend settles; the order cannot be left. */
    EXECUTING,
    /** The quote was executed; its transaction is the state's transactionSignature. */
    COMPLETED,
}
