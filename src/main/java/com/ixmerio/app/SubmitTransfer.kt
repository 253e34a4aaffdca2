/*
 * Submits a prepared transfer through the application's transfer backend.
 */
package com.ixmerio.app

import com.ixmerio.app.wallet.PreparedTransfer
import com.ixmerio.app.wallet.WalletSubmission

suspend fun submitTransfer(application: IxmeRioApplication, prepared: PreparedTransfer): WalletSubmission {
    val transfers = application.transfers
    // If transfers is null, this throws IllegalArgumentException and nothing is submitted.
    require(transfers != null) { "Transfer backend is unavailable." }
    return transfers.submit(prepared)
}
