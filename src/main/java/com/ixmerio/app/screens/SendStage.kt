package com.ixmerio.app.screens

import com.ixmerio.app.wallet.PreparedTransfer
import com.ixmerio.app.wallet.WalletSubmission

/**
 * The send flow: entering a transfer, reviewing the prepared one, submitted, or sent with an
 * unknown outcome.
 */
internal sealed interface SendStage {
    data object Entry : SendStage

    data class Review(val prepared: PreparedTransfer) : SendStage

    data class Submitted(val prepared: PreparedTransfer, val submission: WalletSubmission) : SendStage

    data class Ambiguous(val message: String) : SendStage
}
