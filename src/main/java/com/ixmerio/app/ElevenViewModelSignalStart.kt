package com.ixmerio.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.ixmerio.app.auth.UserWallet
import com.ixmerio.app.data.FixtureStockData
import com.ixmerio.app.screens.PrimaryStockRow
import com.ixmerio.core.stock.Stock
import com.ixmerio.app.data.WalletBalancePhase
import com.ixmerio.app.data.WalletPortfolioClient
import com.ixmerio.app.data.WalletPortfolioViewState
import com.ixmerio.app.data.activityWallets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import com.ixmerio.core.stock.StockId
import com.ixmerio.core.stock.StockRepository
import com.ixmerio.core.stock.flow.StockFlow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The app's model, kept across configuration changes: the selected root tab, the account center,
 * the watched stocks, the stock ids each screen shows and the signed-in user's wallets, beside the
 * stock repository and the stock flow.
 */
class ElevenViewModel(application: Application) : AndroidViewModel(application) {
    val isLive: Boolean = BuildConfig.LIVE_MARKET_DATA
    val repository = StockRepository()
    val stockFlow = StockFlow()

    private val mutableTab = MutableStateFlow(RootTab.Home)
    val tab: StateFlow<RootTab> = mutableTab.asStateFlow()

    private val mutableAccountCenter = MutableStateFlow(false)
    val accountCenter: StateFlow<Boolean> = mutableAccountCenter.asStateFlow()

    private val mutableWatched = MutableStateFlow<Set<StockId>>(emptySet())
    val watched: StateFlow<Set<StockId>> = mutableWatched.asStateFlow()

    // Each screen registers the stock ids it shows under its own owner key.
    private val visibleStockIds = MutableStateFlow<Map<String, Set<StockId>>>(emptyMap())

    // The user id needs only authentication; the wallets are empty until they are ready.
    private val walletUserId = MutableStateFlow<String?>(null)
    private val wallets = MutableStateFlow<List<UserWallet>>(emptyList())
    val sessionUserId: StateFlow<String?> = walletUserId.asStateFlow()
    val sessionWallets: StateFlow<List<UserWallet>> = wallets.asStateFlow()
    private val mutableWalletPortfolio = MutableStateFlow(WalletPortfolioViewState())
    internal val walletPortfolio: StateFlow<WalletPortfolioViewState> = mutableWalletPortfolio.asStateFlow()

    fun selectTab(tab: RootTab) {
        mutableTab.value = tab
    }

    fun showAccountCenter() {
        mutableAccountCenter.value = true
    }

    fun hideAccountCenter() {
        mutableAccountCenter.value = false
    }

    fun openStock(stockId: StockId) {
        stockFlow.open(stockId)
    }

    fun toggleWatch(stockId: StockId) {
        mutableWatched.update { watched -> if (stockId in watched) watched - stockId else watched + stockId }
    }

    // An empty set removes the owner, as removeVisibleStockIds does.
    fun setVisibleStockIds(owner: String, ids: Set<StockId>) {
        visibleStockIds.update { byOwner -> if (ids.isEmpty()) byOwner - owner else byOwner + (owner to ids) }
    }

    fun removeVisibleStockIds(owner: String) {
        visibleStockIds.update { byOwner -> byOwner - owner }
    }

    fun setWalletSession(userId: String?, wallets: List<UserWallet>) {
        walletUserId.value = userId
        this.wallets.value = wallets
    }

    // The Stocks tab's rows and connection state, which the Meteora list shares. Until the live
    // catalog's instruments are kept here, live rows are the stocks as the repository has them.
    val fixtures = FixtureStockData()
    val mutableConnection = MutableStateFlow(MarketConnectionState())
    val connection: StateFlow<MarketConnectionState> = mutableConnection.asStateFlow()

    fun liveRows(stocks: List<Stock>, watched: Set<StockId>): List<PrimaryStockRow> = fixtures.rows(stocks, watched)

    /**
     * Reads the balance of the session's wallets now and every 15 s, and again at once when the
     * wallets change, for as long as the caller keeps it running (while the balance is on screen).
     */
    internal suspend fun refreshWalletPortfolioWhileVisible() {
        val client = WalletPortfolioClient(BuildConfig.MARKET_DATA_URL)
        wallets.collectLatest { current ->
            val requested = activityWallets(current)
            if (requested.isEmpty()) {
                mutableWalletPortfolio.value = WalletPortfolioViewState()
                return@collectLatest
            }
            if (mutableWalletPortfolio.value.phase != WalletBalancePhase.READY) {
                mutableWalletPortfolio.value = WalletPortfolioViewState(phase = WalletBalancePhase.LOADING)
            }
            while (true) {
                mutableWalletPortfolio.value = try {
                    client.portfolio(requested)
                } catch (cause: CancellationException) {
                    throw cause
                } catch (_: Exception) {
                    // A failed read keeps a balance already shown; without one it says unavailable.
                    mutableWalletPortfolio.value.takeIf { it.phase == WalletBalancePhase.READY }
                        ?: WalletPortfolioViewState(balancePlaceholder = "Unavailable", phase = WalletBalancePhase.UNAVAILABLE)
                }
                delay(15_000L)
            }
        }
    }
}

private suspend fun FlowCollector<Unit>.emitStartSignal() {
    // A single Unit that carries no data; only its arrival matters.
    emit(Unit)
}
