/*
 * Prepares a transfer draft through the application's transfer backend.
 */
package com.ixmerio.app

import com.ixmerio.app.wallet.PreparedTransfer
import com.ixmerio.app.wallet.TransferDraft

suspend fun prepareTransfer(application: IxmeRioApplication, draft: TransferDraft): PreparedTransfer {
    val transfers = application.transfers
    // If transfers is null, this throws IllegalArgumentException and prepare is never called.
    require(transfers != null) { "Transfer backend is unavailable." }
    return transfers.prepare(draft)
}
