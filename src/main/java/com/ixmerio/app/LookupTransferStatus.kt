/*
 * Asks the application's transfer backend for the current status of a prepared transfer and its
 * wallet submission.
 */
package com.ixmerio.app

import com.ixmerio.app.wallet.PreparedTransfer
import com.ixmerio.app.wallet.TransferStatusObservation
import com.ixmerio.app.wallet.WalletSubmission

internal suspend fun lookupTransferStatus(
    application: IxmeRioApplication,
    prepared: PreparedTransfer,
    submission: WalletSubmission,
): TransferStatusObservation {
    // requireNotNull throws IllegalArgumentException with this message when application.transfers
    // is null.
    val transfers = requireNotNull(application.transfers) { "Transfer backend is unavailable." }
    return transfers.status(prepared, submission)
}
