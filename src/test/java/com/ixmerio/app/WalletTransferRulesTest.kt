/*
 * Checks transfer rules through the wallet layer's entry points. TransferDraft.create validates
 * the recipient and amount against one fixed session. filterHomeWalletTransactions narrows journal
 * records to the signed-in user's wallets. submitTransfer moves the send screen's stage after a
 * submission whose submit step throws.
 */
package com.ixmerio.app

import androidx.compose.runtime.mutableStateOf
import com.ixmerio.app.auth.UserWallet
import com.ixmerio.app.auth.WalletChain
import com.ixmerio.app.screens.SendStage
import com.ixmerio.app.screens.submitTransfer
import com.ixmerio.app.wallet.PreparedTransfer
import com.ixmerio.app.wallet.TransferDraft
import com.ixmerio.app.wallet.TransferJournalRecord
import com.ixmerio.app.wallet.TransferOperationId
import com.ixmerio.app.wallet.TransferSessionIdentity
import com.ixmerio.app.wallet.WalletAssetId
import com.ixmerio.app.wallet.WalletNetworkId
import com.ixmerio.app.wallet.WalletSubmissionException
import com.ixmerio.app.wallet.WalletTransferErrorCode
import com.ixmerio.app.wallet.WalletTransferValidationException
import com.ixmerio.app.wallet.filterHomeWalletTransactions
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WalletTransferRulesTest {
    private val sender = "Vote111111111111111111111111111111111111111"
    private val recipient = "Stake11111111111111111111111111111111111111"
    /**
     * The session's sender is the address every draft sends from, so passing it as the recipient
     * exercises the self-transfer check.
     */
    private val session = TransferSessionIdentity.create("user-1", "w-1", WalletNetworkId.SOLANA_MAINNET, sender)

    /**
     * Returns the code of the validation failure. If the draft is accepted, exceptionOrNull gives
     * null and the cast throws, so a case the rules accept fails the test instead of yielding a
     * code.
     */
    private fun refusal(recipientAddress: String, amount: String, asset: WalletAssetId = WalletAssetId.SOLANA_SOL) =
        runCatching { TransferDraft.create(session, asset, recipientAddress, amount) }
            .exceptionOrNull().let { (it as WalletTransferValidationException).code }

    @Test
    fun draftsRefuseTheSenderItselfAndAmountsFinerThanTheAsset() {
        assertEquals(WalletTransferErrorCode.SELF_TRANSFER, refusal(sender, "1"))
        // Seven decimal places are finer than the USDC asset accepts, yet the same precision is
        // accepted for SOL in the last assertion below.
        assertEquals(WalletTransferErrorCode.INVALID_AMOUNT, refusal(recipient, "0.0000001", WalletAssetId.SOLANA_USDC))
        assertEquals(WalletTransferErrorCode.INVALID_AMOUNT, refusal(recipient, "-2"))
        // The trailing zero is dropped. BigDecimal equality compares scale, so the stored amount
        // must be 0.0000001 at scale 7, not 0.00000010 at scale 8.
        assertEquals(BigDecimal("0.0000001"), TransferDraft.create(session, WalletAssetId.SOLANA_SOL, recipient, "0.00000010").amount)
    }

    @Test
    fun homeHistoryKeepsOnlyTheSignedInUsersVerifiedWallets() {
        // Only the user id and the sending address vary between the records built here.
        fun record(userId: String, from: String) = TransferJournalRecord(TransferOperationId.random(), userId, from, recipient,
            "SOL", BigDecimal.ONE, null, null, 0L)
        val mine = record("user-1", sender)
        // Of the three records, only the first matches both the signed-in user and a listed
        // wallet. The second belongs to user-2, and the third was sent from an address missing
        // from the wallet list.
        val records = listOf(mine, record("user-2", sender), record("user-1", recipient))
        assertEquals(listOf(mine), filterHomeWalletTransactions(records, "user-1", listOf(UserWallet(WalletChain.SOLANA, sender))))
        // With no signed-in user the result is empty, even for a record sent from a listed wallet.
        assertTrue(filterHomeWalletTransactions(records, null, listOf(UserWallet(WalletChain.SOLANA, sender))).isEmpty())
    }

    @Test
    fun aSubmitFailureGoesBackOnlyWhenNothingWasBroadcast() = runBlocking {
        val draft = TransferDraft.create(session, WalletAssetId.SOLANA_SOL, recipient, "1")
        val prepared = PreparedTransfer(draft, PreparedTransfer.Review(TransferOperationId.random(), WalletNetworkId.SOLANA_MAINNET,
            "SOL", BigDecimal.ONE, recipient, BigDecimal("0.000005"), "SOL"))
        // Runs one submission from the Review stage with a submit step that throws failure, then
        // returns the stage left behind. It has its own runBlocking because it is a plain function
        // called inside the outer coroutine.
        fun outcome(failure: Exception): SendStage {
            val stage = mutableStateOf<SendStage>(SendStage.Review(prepared))
            runBlocking { submitTransfer(SendStage.Review(prepared), { throw failure }, mutableStateOf(null), stage, mutableStateOf(true)) }
            return stage.value
        }
        // With the first argument true and a message saying nothing was sent, the user goes back
        // to Entry to edit and retry.
        assertEquals(SendStage.Entry, outcome(WalletSubmissionException(true, "Nothing was sent.")))
        // Without that flag and without a transaction id, the outcome is Ambiguous rather than a
        // return to Entry.
        assertTrue(outcome(WalletSubmissionException(false, "Unknown.")) is SendStage.Ambiguous)
        val signature = "5ru4KfnupVM23WDZy13HwHrkTBBwtgCzuifaLo7RFzwv2WYEUMmiqAc4J2GYeTNbJgTVu3YKUU1ArkgnFnJmLLDK"
        // When the exception carries a transaction id, the stage becomes Submitted with that same
        // id, even though submit threw.
        assertEquals(signature, (outcome(WalletSubmissionException(false, "Unknown.", signature)) as SendStage.Submitted).submission.transactionId)
    }
}
