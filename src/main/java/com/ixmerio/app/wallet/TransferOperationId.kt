package com.ixmerio.app.wallet

import java.util.UUID

/**
 * One transfer from prepare to final status; the backend keys the operation by it, so a retried
 * request never makes a second transfer.
 */
@JvmInline
value class TransferOperationId(val value: String) {
    init {
        require(runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false))
    }

    companion object {
        fun random(): TransferOperationId = TransferOperationId(UUID.randomUUID().toString())
    }
}
