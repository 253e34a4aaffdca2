/*
 * Submits a reviewed transfer through the caller's callback and sets the send stage from the
 * outcome. Success goes to Submitted. A failure becomes Submitted, Entry or Ambiguous depending on
 * what the exception reports about broadcast. Cancellation is rethrown, and working is reset to
 * false on every path.
 */
package com.ixmerio.app.screens

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import com.ixmerio.app.wallet.PreparedTransfer
import com.ixmerio.app.wallet.WalletSubmission
import com.ixmerio.app.wallet.WalletSubmissionException

internal suspend fun submitTransfer(
    current: SendStage.Review,
    onSubmit: suspend (PreparedTransfer) -> WalletSubmission,
    error: MutableState<String?>,
    stage: MutableState<SendStage>,
    working: MutableState<Boolean>,
) {
    error.value = null
    try {
        val submission = onSubmit(current.prepared)
        stage.value = SendStage.Submitted(current.prepared, submission)
    } catch (exception: WalletSubmissionException) {
        val transactionId = exception.transactionId
        when {
            // A transaction id means the transfer reached the network, so treat it as submitted.
            transactionId != null -> stage.value =
                SendStage.Submitted(
                    current.prepared,
                    WalletSubmission(
                        operationId = current.prepared.review.operationId,
                        networkId = current.prepared.review.networkId,
                        transactionId = transactionId,
                        submittedAtEpochMillis = System.currentTimeMillis(),
                    ),
                )
            // With no transaction id and a confirmed non-broadcast, the form returns to Entry with
            // the message so the user can edit and retry.
            exception.definitelyNotBroadcast -> {
                stage.value = SendStage.Entry
                error.value = exception.userMessage
            }
            else -> stage.value = SendStage.Ambiguous(exception.userMessage)
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // Unknown exceptions become Ambiguous, not Entry, so the screen never offers a plain
        // resend after an unclear result.
        stage.value =
            SendStage.Ambiguous("The transfer result is uncertain. Check wallet history before trying again.")
    } finally {
        working.value = false
    }
}
