/*
 * Fetches one page of a wallet's transactions for a chain. LanviraAuth.ensureAuthenticated
 * supplies a session, and its access token goes with the wallet id and params to the repository.
 * The repository result is mapped to a TransactionsPage, and both success and failure are logged.
 * Both dependencies are Lazy, so neither is resolved until a fetch first reads it.
 */
package io.lanvira.wallet.transactions

import io.lanvira.auth.LanviraAuth
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.walletApi.WalletApiRepository
import io.lanvira.wallet.walletApi.transactions.toTransactionsPage
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealWalletTransactionService(
    private val lazyWalletApiRepository: Lazy<WalletApiRepository>,
    private val lazyLanviraAuth: Lazy<LanviraAuth>,
    private val lanviraLogger: LanviraLogger,
) : WalletTransactionService {
    /**
     * Reads through the Lazy on every access, so the repository is only created when
     * getTransactions first reaches it.
     */
    private val walletApiRepository: WalletApiRepository
        get() = lazyWalletApiRepository.value

    private val lanviraAuth: LanviraAuth
        get() = lazyLanviraAuth.value

    override suspend fun getTransactions(
        walletId: String,
        params: GetTransactionsParams<out TransactionChain>,
    ): Result<TransactionsPage> {
        lanviraLogger.internal("Get transactions: Starting for wallet $walletId on chain ${params.chain}")
        // The repository call runs only inside this block, and whatever ensureAuthenticated
        // returns becomes the method's result.
        return lanviraAuth.ensureAuthenticated { authSession ->
            lanviraLogger.internal("Get transactions: Fetching transactions for wallet $walletId on chain ${params.chain}")
            walletApiRepository
                .getTransactions(walletId, params, authSession.accessToken)
                .map { it.toTransactionsPage() }
                .onSuccess { page ->
                    lanviraLogger.internal("Get transactions: Successfully fetched ${page.transactions.size} transaction(s) for wallet $walletId")
                }.onFailure { exception ->
                    val causeMsg = buildString {
                        // Appends up to two levels of cause messages, skipping any null cause or
                        // message, so causeMsg may stay empty.
                        exception.cause?.message?.let { append(" | Cause: $it") }
                        exception.cause?.cause?.message?.let { append(" | Root: $it") }
                    }
                    lanviraLogger.error("Get transactions: Failed for wallet $walletId - ${exception.message}$causeMsg", error = exception)
                }
        }
    }
}
