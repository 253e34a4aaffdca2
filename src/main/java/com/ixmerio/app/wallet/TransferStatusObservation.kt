package com.ixmerio.app.wallet

/**
 * What the backend last reported about a submitted transfer.
 */
class TransferStatusObservation(
    val operationId: TransferOperationId,
    val status: TransferStatus,
    val observedAtEpochMillis: Long,
) {
    val final: Boolean get() = status != TransferStatus.PENDING
}

enum class TransferStatus { PENDING, CONFIRMED, FAILED }
