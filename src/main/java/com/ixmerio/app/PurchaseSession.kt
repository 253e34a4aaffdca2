/*
 * Keeps one purchase screen's state in a single StateFlow of PurchaseUiState. bind sets the stock
 * and side and loads options. requestQuote quotes an amount, executeQuote executes the quote under
 * review, and purchaseNow does both. Each network step runs through start, which resolves the user
 * and the first Solana wallet, cancels the previous job, and maps a PurchaseException to a phase
 * and message. While the phase is EXECUTING, bind, the selection changes, editQuote and start all
 * return early, and refreshOptions also yields to any active job.
 */
package com.ixmerio.app

import com.ixmerio.app.auth.UserWallet
import com.ixmerio.app.auth.WalletChain
import com.ixmerio.app.purchase.PurchaseClient
import com.ixmerio.app.purchase.PurchaseException
import com.ixmerio.app.purchase.PurchaseFailureCode
import com.ixmerio.app.purchase.PurchasePhase
import com.ixmerio.app.purchase.PurchaseQuote
import com.ixmerio.app.purchase.PurchaseUiState
import com.ixmerio.core.stock.Stock
import com.ixmerio.core.stock.flow.OrderSide
import java.math.BigDecimal
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The model's purchase of the bound stock and side: loads what it can be paid with and received
 * as, quotes, and executes a quote by having the user's Solana wallet sign and send its transaction
 * (the sign-in controller's signAndSendPurchase) before the backend settles it. One piece of work
 * at a time: a new one replaces the last, except while a quote is executing.
 */
internal class PurchaseSession(
    private val scope: CoroutineScope,
    private val application: IxmeRioApplication?,
    private val userId: () -> String?,
    private val wallets: () -> List<UserWallet>,
) {
    /**
     * The token provider asks auth for a fresh purchase access token; with no application it
     * yields null.
     */
    private val client = PurchaseClient(BuildConfig.MARKET_DATA_URL) { user -> application?.auth?.freshPurchaseAccessToken(user) }
    /**
     * Starts READY with nothing loaded, and bind returns to this state.
     */
    private val mutableState = MutableStateFlow(IDLE)
    val state: StateFlow<PurchaseUiState> = mutableState.asStateFlow()
    private var stock: Stock? = null
    private var side = OrderSide.BUY
    /**
     * The last launched job, cancelled before any replacement.
     */
    private var work: Job? = null

    /**
     * Derived from the published state, so the guards see the phase that execute wrote.
     */
    private val executing get() = mutableState.value.phase == PurchasePhase.EXECUTING

    fun bind(stock: Stock?, side: OrderSide) {
        // During execution a rebind is ignored; otherwise options, selections and quote are reset,
        // and a null stock only clears them.
        if (executing) return
        work?.cancel()
        this.stock = stock
        this.side = side
        mutableState.value = IDLE
        if (stock != null) refreshOptions()
    }

    /** Reloads the options when nothing is in progress; a quote in review is quoted again at its amount, so it stays current. */
    fun refreshOptions() {
        // Nothing is bound, so there is nothing to load.
        val stock = stock ?: return
        // Work in progress (a quote, an execution) is not interrupted by a refresh.
        if (work?.isActive == true) return
        val current = mutableState.value
        // Only a quote in REVIEW is carried over; for example, an amount of 25 under review is
        // quoted again at 25 once the new options are in.
        val requote = current.quote?.takeIf { current.phase == PurchasePhase.REVIEW }?.inputAmount
        // A failure while loading options leaves UNAVAILABLE rather than FAILED.
        start(PurchasePhase.UNAVAILABLE) { user, wallet ->
            val options = client.options(user, stock.id.value, wallet)
            // No destinations wins over everything; otherwise FAILED or UNAVAILABLE recovers to
            // READY and other phases are kept. A prior selection survives if it is still offered;
            // otherwise the first asset with a positive USD value is chosen, then the first asset.
            mutableState.update { state ->
                state.copy(
                    phase = when {
                        options.destinations.isEmpty() -> PurchasePhase.UNAVAILABLE
                        state.phase == PurchasePhase.UNAVAILABLE || state.phase == PurchasePhase.FAILED -> PurchasePhase.READY
                        else -> state.phase
                    },
                    message = if (options.destinations.isEmpty()) "This stock has no Solana route yet." else state.message,
                    paymentAssets = options.paymentAssets,
                    destinations = options.destinations,
                    selectedPaymentAssetId = state.selectedPaymentAssetId?.takeIf { id -> options.paymentAssets.any { it.id == id } }
                        ?: (options.paymentAssets.firstOrNull { (it.usdValue ?: BigDecimal.ZERO).signum() > 0 } ?: options.paymentAssets.firstOrNull())?.id,
                    selectedDestinationId = state.selectedDestinationId?.takeIf { id -> options.destinations.any { it.id == id } }
                        ?: options.destinations.firstOrNull()?.id,
                )
            }
            // The requote reads the selections that the update above just wrote.
            if (requote != null) quote(user, wallet, requote)
        }
    }

    fun requestQuote(amount: String) {
        // An amount that does not parse, such as "1,5", is ignored without any state change.
        val input = amount.toBigDecimalOrNull() ?: return
        start(PurchasePhase.FAILED) { user, wallet -> quote(user, wallet, input) }
    }

    /** Back to the amount: the quote is dropped. */
    fun editQuote() {
        if (executing) return
        work?.cancel()
        // Also clears ambiguousSubmission, so the next quote starts without that warning.
        mutableState.update { it.copy(phase = PurchasePhase.READY, quote = null, message = null, ambiguousSubmission = false) }
    }

    /** Quotes [amount] and executes the quote at once when it can be executed. */
    fun purchaseNow(amount: String) {
        val input = amount.toBigDecimalOrNull() ?: return
        start(PurchasePhase.FAILED) { user, wallet ->
            val quote = quote(user, wallet, input)
            // A quote that cannot be executed is left in REVIEW.
            if (quote.executionEnabled) execute(user, quote)
        }
    }

    fun executeQuote() {
        // Only the quote shown in REVIEW is taken, and only if execution is enabled for it.
        val quote = mutableState.value.quote?.takeIf { mutableState.value.phase == PurchasePhase.REVIEW && it.executionEnabled } ?: return
        start(PurchasePhase.FAILED) { user, _ -> execute(user, quote) }
    }

    fun selectPaymentAsset(assetId: String) {
        if (executing) return
        work?.cancel()
        // A new selection drops the quote, since that quote was priced for the previous route.
        mutableState.update { it.copy(phase = PurchasePhase.READY, quote = null, message = null, selectedPaymentAssetId = assetId) }
    }

    fun selectDestination(destinationId: String?) {
        if (executing) return
        work?.cancel()
        mutableState.update { it.copy(phase = PurchasePhase.READY, quote = null, message = null, selectedDestinationId = destinationId) }
    }

    private suspend fun quote(user: String, wallet: String, input: BigDecimal): PurchaseQuote {
        val stock = requireNotNull(stock)
        val state = mutableState.value
        val paymentAssetId = state.selectedPaymentAssetId
        val destinationId = state.selectedDestinationId
        // Thrown inside start's job, so it surfaces as a failed phase with this message.
        if (paymentAssetId == null || destinationId == null) {
            throw PurchaseException(PurchaseFailureCode.NO_ROUTE, "Choose what to pay with and what to receive.", false, false)
        }
        // QUOTING clears the message and the ambiguity flag left by any earlier attempt.
        mutableState.update { it.copy(phase = PurchasePhase.QUOTING, message = null, ambiguousSubmission = false) }
        val quote = client.quote(user, stock.id.value, side, input, paymentAssetId, destinationId, wallet)
        mutableState.update { it.copy(phase = PurchasePhase.REVIEW, quote = quote, message = null) }
        return quote
    }

    /**
     * Signs and sends each quote action in order through the application's auth, then passes the
     * last signature to the backend; with no actions the signature stays empty.
     */
    private suspend fun execute(user: String, quote: PurchaseQuote) {
        // Without an application the purchase fails as needing sign-in, before any phase change.
        val auth = application?.auth ?: throw PurchaseException(PurchaseFailureCode.AUTHENTICATION_REQUIRED, "Sign in again to continue.", false, false)
        mutableState.update { it.copy(phase = PurchasePhase.EXECUTING, message = null) }
        var signature = ""
        for (action in quote.actions) signature = auth.signAndSendPurchase(user, action)
        val transaction = client.execute(user, quote, signature)
        // The backend's returned transaction is what the state keeps as the signature.
        mutableState.update { it.copy(phase = PurchasePhase.COMPLETED, transactionSignature = transaction) }
    }

    /** Runs [block] for the signed-in user and their Solana wallet; a failure leaves [failedPhase] with its message. */
    private fun start(failedPhase: PurchasePhase, block: suspend (String, String) -> Unit) {
        if (executing) return
        work?.cancel()
        work = scope.launch {
            try {
                val user = userId()
                // The first wallet on the Solana chain; wallets on other chains are skipped.
                val wallet = wallets().firstOrNull { it.chain == WalletChain.SOLANA }?.address
                if (user == null || wallet == null) {
                    throw PurchaseException(PurchaseFailureCode.AUTHENTICATION_REQUIRED, "Sign in with a Solana wallet to buy stocks.", false, false)
                }
                block(user, wallet)
            } catch (cause: CancellationException) {
                throw cause
            } catch (failure: PurchaseException) {
                // requiresNewPurchase forces FAILED and drops the quote; otherwise the caller's
                // fallback phase is used and the quote is kept. SUBMISSION_UNCERTAIN sets
                // ambiguousSubmission.
                mutableState.update {
                    it.copy(
                        phase = if (failure.requiresNewPurchase) PurchasePhase.FAILED else failedPhase,
                        quote = it.quote.takeUnless { failure.requiresNewPurchase },
                        message = failure.safeMessage,
                        ambiguousSubmission = failure.code == PurchaseFailureCode.SUBMISSION_UNCERTAIN,
                    )
                }
            }
        }
    }

    private companion object {
        /**
         * READY, with the other four constructor values null or false.
         */
        val IDLE = PurchaseUiState(PurchasePhase.READY, null, null, null, false)
    }
}
