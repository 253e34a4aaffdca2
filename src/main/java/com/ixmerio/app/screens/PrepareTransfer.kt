/*
 * Turns the send form's current network, asset, recipient and amount into a validated transfer
 * draft and passes it to the caller's preparation callback. On success the screen moves to the
 * review stage with the prepared result. On failure the stage is left as it was and a message is
 * written to error. Cancellation is rethrown, and working is reset to false on every path.
 */
package com.ixmerio.app.screens

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import com.ixmerio.app.auth.UserWallet
import com.ixmerio.app.wallet.PreparedTransfer
import com.ixmerio.app.wallet.TransferDraft
import com.ixmerio.app.wallet.TransferPreparationException
import com.ixmerio.app.wallet.TransferSessionIdentity
import com.ixmerio.app.wallet.WalletAssetId
import com.ixmerio.app.wallet.WalletNetworkId
import com.ixmerio.app.wallet.WalletTransferValidationException

internal suspend fun prepareTransfer(
    userId: String,
    wallet: UserWallet,
    onPrepare: suspend (TransferDraft) -> PreparedTransfer,
    error: MutableState<String?>,
    networkId: MutableState<WalletNetworkId>,
    assetId: MutableState<WalletAssetId>,
    recipient: MutableState<String>,
    amount: MutableState<String>,
    stage: MutableState<SendStage>,
    working: MutableState<Boolean>,
) {
    // Clears any earlier message so an old error doesn't stay visible during a new attempt.
    error.value = null
    try {
        val session = TransferSessionIdentity.create(
            userId = userId,
            walletId = wallet.walletId,
            networkId = networkId.value,
            senderAddress = wallet.address,
        )
        // Only the recipient is trimmed; the amount text reaches TransferDraft.create exactly as
        // typed.
        val draft = TransferDraft.create(
            session = session,
            assetId = assetId.value,
            recipientAddress = recipient.value.trim(),
            amountInput = amount.value,
        )
        stage.value = SendStage.Review(onPrepare(draft))
    } catch (exception: WalletTransferValidationException) {
        error.value = exception.userMessage
    } catch (exception: TransferPreparationException) {
        error.value = exception.userMessage
    } catch (exception: CancellationException) {
        // Rethrown before the generic catch so a cancelled coroutine doesn't show a failure
        // message.
        throw exception
    } catch (exception: Exception) {
        // Other exceptions show this fixed text, and their own message is never displayed.
        error.value = "The transfer could not be prepared. Nothing was sent."
    } finally {
        working.value = false
    }
}
