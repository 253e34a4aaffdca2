package com.ixmerio.app.wallet

import java.io.IOException
import java.math.BigDecimal
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * The app backend's transfer service: prepare a draft, submit it, look up its status. Every call
 * carries the user's access token. The transfers of this run are kept in [history].
 */
class WalletTransferBackend(
    baseUrl: String,
    private val accessTokens: TransferAccessTokenProvider,
    allowLoopbackHttp: Boolean = false,
) {
    private val base = validatedTransferBackend(baseUrl, allowLoopbackHttp)
    private val http = backendHttp()
    private val journal = MutableStateFlow<List<TransferJournalRecord>>(emptyList())
    val history: StateFlow<List<TransferJournalRecord>> = journal.asStateFlow()

    suspend fun prepare(draft: TransferDraft): PreparedTransfer {
        val session = draft.session
        val operationId = TransferOperationId.random()
        val request = JSONObject()
            .put("operationId", operationId.value)
            .put("userId", session.userId)
            .put("walletId", session.walletId)
            .put("network", NETWORK)
            .put("senderAddress", session.senderAddress)
            .put("asset", assetSymbol(draft.assetId))
            .put("recipientAddress", draft.recipientAddress)
            .put("amount", draft.amount.toPlainString())
        val answer = http.backendCall(backendRequest("$base/v1/wallet/transfers/prepare", token(session.userId), request))
        if (answer.status != 200) {
            throw TransferPreparationException(
                answer.body.optString("error").takeIf { answer.status in 400..499 && it.isNotBlank() && it.length <= 160 }
                    ?: "The transfer could not be prepared. Nothing was sent.",
            )
        }
        val body = answer.body
        if (body.optString("operationId") != operationId.value || BigDecimal(body.getString("amount")).compareTo(draft.amount) != 0 ||
            body.optString("recipientAddress") != draft.recipientAddress
        ) {
            throw IOException("The prepared transfer does not match the draft")
        }
        val prepared = PreparedTransfer(
            draft,
            PreparedTransfer.Review(
                operationId = operationId,
                networkId = session.networkId,
                assetSymbol = assetSymbol(draft.assetId),
                amount = draft.amount,
                recipientAddress = draft.recipientAddress,
                networkFee = BigDecimal(body.getString("networkFee")),
                feeSymbol = body.getString("feeAsset"),
            ),
        )
        journal.update {
            it + TransferJournalRecord(
                operationId, session.userId, session.senderAddress, draft.recipientAddress,
                prepared.review.assetSymbol, draft.amount, null, null, System.currentTimeMillis(),
            )
        }
        return prepared
    }

    suspend fun submit(prepared: PreparedTransfer): WalletSubmission {
        val operationId = prepared.review.operationId
        val answer = try {
            http.backendCall(
                backendRequest("$base/v1/wallet/transfers/${operationId.value}/submit", token(prepared.draft.session.userId), JSONObject()),
            )
        } catch (failure: IOException) {
            throw WalletSubmissionException(false, "The transfer result is uncertain. Check wallet history before trying again.")
        }
        // The backend answers 409 only for a transfer it refused before broadcasting it.
        if (answer.status == 409) {
            throw WalletSubmissionException(true, answer.body.optString("error").ifBlank { "The transfer was not sent." }.take(220))
        }
        if (answer.status != 200) {
            throw WalletSubmissionException(false, "The transfer result is uncertain. Check wallet history before trying again.")
        }
        val transactionId = answer.body.getString("transactionId")
        require(isCanonicalSolanaSignature(transactionId))
        val submission = WalletSubmission(
            operationId = operationId,
            networkId = prepared.review.networkId,
            transactionId = transactionId,
            submittedAtEpochMillis = answer.body.getLong("submittedAt"),
        )
        record(operationId) { it.copy(transactionId = transactionId, status = TransferStatus.PENDING) }
        return submission
    }

    suspend fun status(prepared: PreparedTransfer, submission: WalletSubmission?): TransferStatusObservation {
        val operationId = prepared.review.operationId
        val answer = http.backendCall(
            backendRequest("$base/v1/wallet/transfers/${operationId.value}", token(prepared.draft.session.userId)),
        )
        if (answer.status != 200) throw IOException("Transfer status unavailable (${answer.status})")
        val status = when (answer.body.getString("status")) {
            "confirmed" -> TransferStatus.CONFIRMED
            "failed" -> TransferStatus.FAILED
            else -> TransferStatus.PENDING
        }
        record(operationId) { it.copy(status = status, transactionId = it.transactionId ?: submission?.transactionId) }
        return TransferStatusObservation(operationId, status, System.currentTimeMillis())
    }

    private suspend fun token(userId: String): String = validatedBearerToken(accessTokens.freshToken(userId))

    private fun record(operationId: TransferOperationId, change: (TransferJournalRecord) -> TransferJournalRecord) {
        journal.update { records -> records.map { if (it.operationId == operationId) change(it) else it } }
    }

    private companion object {
        const val NETWORK = "solana-mainnet"
    }
}
