package com.ixmerio.app.auth

import com.ixmerio.app.purchase.PurchaseException
import com.ixmerio.app.purchase.PurchaseFailureCode
import com.ixmerio.app.wallet.WalletSubmissionException
import io.lanvira.network.LanviraApiException

private const val MAX_CONSUMED_TRANSFER_OPERATIONS = 256

/**
 * Maps a submit failure without guessing. Only an explicit provider error code
 * in the response body confirms that the transaction was not broadcast; every
 * other failure is treated as an uncertain result.
 */

internal fun providerSubmissionFailure(failure: Throwable): WalletSubmissionException {
    // Walks the whole cause chain, so a LanviraApiException wrapped in other exceptions still
    // counts; the outermost one found decides.
    val apiFailure = generateSequence<Throwable>(failure) { it.cause }
        .filterIsInstance<LanviraApiException>()
        .firstOrNull()
    // A different code, a missing response body or no Lanvira exception at all falls through to the
    // uncertain result with requiresNewTransfer = false.
    val definitelyNotBroadcast = apiFailure?.responseBody?.code == "transaction_broadcast_failure"
    return if (definitelyNotBroadcast) {
        WalletSubmissionException(
            requiresNewTransfer = true,
            safeMessage = "Lanvira confirmed that the transaction was not broadcast. Review it again before retrying.",
        )
    } else {
        WalletSubmissionException(
            requiresNewTransfer = false,
            safeMessage = "The transfer result is uncertain. Check its status before trying again.",
        )
    }
}

/**
 * Does not inspect the failure: every purchase submit error is reported as uncertain, with
 * reconciliation authorized instead of a resubmit.
 */
internal fun purchaseProviderFailure(): PurchaseException =
    PurchaseException(
        code = PurchaseFailureCode.SUBMISSION_UNCERTAIN,
        safeMessage = "The wallet result is uncertain. Eleven will check status and will not submit again.",
        requiresNewPurchase = false,
        reconciliationAuthorized = true,
    )

/**
 * Only a Solana wallet satisfies this predicate; other wallet types do not.
 */

internal fun hasSolanaWallet(wallets: List<UserWallet>): Boolean =
    wallets.any { wallet -> wallet.chain == WalletChain.SOLANA }

internal fun io.lanvira.auth.LanviraUser.publicWallets(): List<UserWallet> =
    embeddedSolanaWallets.map { wallet ->
        UserWallet(
            chain = WalletChain.SOLANA,
            address = wallet.address,
            walletId = wallet.id ?: "",
        )
    }
