package com.ixmerio.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.ixmerio.app.auth.UserWallet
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
}

private suspend fun FlowCollector<Unit>.emitStartSignal() {
    // A single Unit that carries no data; only its arrival matters.
    emit(Unit)
}
