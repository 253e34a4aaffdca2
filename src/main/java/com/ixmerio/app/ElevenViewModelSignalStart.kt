package com.ixmerio.app

import android.app.Application
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixmerio.app.auth.UserWallet
import com.ixmerio.app.data.FixtureStockData
import com.ixmerio.app.screens.PrimaryStockRow
import com.ixmerio.core.stock.Stock
import com.ixmerio.app.data.CachedStartupChart
import com.ixmerio.app.data.LiveCatalog
import com.ixmerio.app.data.LiveChart
import com.ixmerio.app.data.LiveInstrument
import com.ixmerio.app.data.LiveMarketDataClient
import com.ixmerio.app.data.MarketStreamEvent
import com.ixmerio.app.data.StartupMarketCache
import com.ixmerio.app.data.WalletBalancePhase
import com.ixmerio.app.data.WalletPortfolioClient
import com.ixmerio.app.data.WalletPortfolioViewState
import com.ixmerio.app.data.activityWallets
import com.ixmerio.app.data.alignChartObservation
import com.ixmerio.app.data.freshChartReceiptMillis
import com.ixmerio.app.data.isChartDisplayCompatible
import com.ixmerio.app.data.robinhoodCompositeReceiptElapsed
import com.ixmerio.app.screens.DetailChartContext
import com.ixmerio.core.stock.ChartRange
import com.ixmerio.core.stock.StockId
import com.ixmerio.core.stock.StockRepository
import com.ixmerio.core.stock.flow.StockFlow
import com.ixmerio.core.stock.flow.OrderSide
import com.ixmerio.app.purchase.PurchaseUiState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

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

    // Market data: the catalog and charts from the app backend, the live stream while the app is
    // visible, the Featured Robinhood warmup the application keeps, expiry and chart prewarm.
    private val marketApplication = application as? IxmeRioApplication
    private val dataClient = marketApplication?.marketData ?: LiveMarketDataClient()

    // The order screen's purchase: the bound stock and side, its options, quote and execution.
    private val purchases = PurchaseSession(viewModelScope, marketApplication, { walletUserId.value }, { wallets.value })
    val purchaseState: StateFlow<PurchaseUiState> = purchases.state
    fun bindPurchase(stock: Stock?, side: OrderSide) = purchases.bind(stock, side)
    fun requestPurchaseQuote(amount: String) = purchases.requestQuote(amount)
    fun editPurchaseQuote() = purchases.editQuote()
    fun purchaseNow(amount: String) = purchases.purchaseNow(amount)
    fun executePurchase() = purchases.executeQuote()
    fun refreshPurchaseOptions() = purchases.refreshOptions()
    fun selectPurchaseDestination(destinationId: String?) = purchases.selectDestination(destinationId)
    fun selectPurchasePaymentAsset(assetId: String) = purchases.selectPaymentAsset(assetId)
    private val featuredWarmup = marketApplication?.featuredMarketWarmup
    internal val startupChartCache: StartupMarketCache? = marketApplication?.startupChartCache
    val fixtures = FixtureStockData()
    val mutableConnection = MutableStateFlow(MarketConnectionState())
    val connection: StateFlow<MarketConnectionState> = mutableConnection.asStateFlow()
    internal val orderedCatalog = OrderedCatalog()
    val reconnectSignals = Channel<Unit>(Channel.CONFLATED)
    val chartPrewarmWakeups = Channel<Unit>(Channel.CONFLATED)
    // Raised for each chart the stream delivers, so a chart loaded meanwhile does not replace it.
    val chartGeneration = mutableMapOf<Pair<StockId, ChartRange>, Long>()
    val catalogExpiryCache = MarketCatalogExpiryCache()
    var restoredStartupCharts: List<CachedStartupChart> = emptyList()
    // True while the only catalog shown is the Featured snapshot.
    var featuredSnapshotOnly = false
    var lastFeaturedCatalog: LiveCatalog? = null
    var lastFullCatalog: LiveCatalog? = null
    var featuredCatalogReceivedElapsed = 0L
    var cachedFeaturedQuoteIds: Set<StockId> = emptySet()
        private set
    var chartPrewarmCatalog: List<LiveInstrument> = emptyList()
    var chartPrewarmTargets: List<Pair<StockId, ChartRange>> = emptyList()
    // The chart the stock detail is loading; prewarm waits while there is one.
    var activeChart: Pair<StockId, ChartRange>? = null
        private set
    private var instrumentsById: Map<StockId, LiveInstrument> = emptyMap()
    private var stockModels: Map<StockId, Stock> = emptyMap()
    private var catalogReceivedElapsed = 0L
    private var fullCatalogReceivedElapsed = 0L
    private val chartHistory = mutableMapOf<Pair<StockId, ChartRange>, LiveChart>()
    private val chartReceivedElapsed = mutableMapOf<Pair<StockId, ChartRange>, Long>()
    private val prewarmRequests = mutableMapOf<Pair<StockId, ChartRange>, Deferred<LiveChart>>()
    private val liveRowsCache = LiveMarketRowsCache()

    fun liveRows(stocks: List<Stock>, watched: Set<StockId>): List<PrimaryStockRow> =
        liveRowsCache.select(stocks, instrumentsById, watched, cachedFeaturedQuoteIds)

    /**
     * Takes a catalog into the stocks: a stream catalog older than the last full one is dropped,
     * the Featured catalog is merged in, and the stocks are projected, expired and published.
     * fromSnapshot and allowOlder mark the catalog fetched at start, mergeFeatured the full catalog
     * taken again for new Featured data, persist the Featured snapshot shown alone (kept until a
     * full catalog comes) and finishLoading the end of loading. False when nothing was published.
     */
    fun acceptCatalog(
        catalog: LiveCatalog,
        fromSnapshot: Boolean = false,
        allowOlder: Boolean = false,
        mergeFeatured: Boolean = false,
        persist: Boolean = false,
        finishLoading: Boolean = false,
    ): Boolean {
        val lastFull = lastFullCatalog
        if (!allowOlder && !mergeFeatured && !persist && lastFull != null && catalog.receivedAt < lastFull.receivedAt) return false
        val wallNow = System.currentTimeMillis()
        val elapsedNow = SystemClock.elapsedRealtime()
        val merge = mergeCatalog(persist, catalog, featuredWarmup?.state?.value)
        val base = repository.preparationBase()
        val (nextByStockId, changedIds, sameListings) = catalogIndexes(merge.catalog, chartPrewarmCatalog, instrumentsById)
        chartHistory.keys.removeAll { it.first in changedIds }
        chartReceivedElapsed.keys.removeAll { it.first in changedIds }
        val (prepared, models) = prepareCatalogStocks(
            merge.catalog, nextByStockId, base, stockModels, changedIds, merge, wallNow, elapsedNow,
            chartHistory, chartReceivedElapsed,
        )
        if (!repository.publish(prepared)) return false
        instrumentsById = nextByStockId
        stockModels = models
        cachedFeaturedQuoteIds = merge.cachedIds
        // The full catalog taken again keeps the time it was first received.
        val fullReceivedElapsed = if (mergeFeatured) fullCatalogReceivedElapsed else elapsedNow
        catalogReceivedElapsed = if (persist) featuredCatalogReceivedElapsed else robinhoodCompositeReceiptElapsed(
            merge.catalog.receivedAt, catalog.receivedAt, fullReceivedElapsed, lastFeaturedCatalog?.receivedAt, featuredCatalogReceivedElapsed,
        )
        if (persist) {
            featuredSnapshotOnly = true
        } else {
            lastFullCatalog = catalog
            fullCatalogReceivedElapsed = fullReceivedElapsed
            featuredSnapshotOnly = false
        }
        val live = !fromSnapshot && !allowOlder && !mergeFeatured && !persist
        mutableConnection.update { state ->
            if (live) state.copy(catalog = merge.catalog, message = "Prices updating automatically", offline = false, refreshFailed = false)
            else state.copy(catalog = merge.catalog, refreshFailed = state.refreshFailed && !finishLoading)
        }
        // A full catalog taken again is as old as when it first came.
        if (mergeFeatured) expireOldData()
        // A changed listing gets new prewarm targets, and the stream is told of them.
        if (!sameListings && chartPrewarmCatalog.isNotEmpty() && !persist) {
            chartPrewarmCatalog = merge.catalog.instruments
            chartPrewarmTargets = com.ixmerio.app.chartPrewarmTargets(merge.catalog.instruments)
            updateSubscription()
        }
        return true
    }

    fun acceptChart(chart: LiveChart) {
        storeChart(chart, SystemClock.elapsedRealtime())
    }

    // A chart that does not fit its stock's quote leaves a message in its place.
    private fun storeChart(chart: LiveChart, receivedElapsed: Long) {
        val key = chart.stockId to chart.range
        val instrument = instrumentsById[chart.stockId] ?: return
        if (chart.points.isEmpty() || !isChartDisplayCompatible(chart, instrument)) {
            mutableConnection.update { it.copy(chartMessages = it.chartMessages + (key to "Chart unavailable")) }
            return
        }
        val points = alignChartObservation(chart, instrument).points
        chartHistory[key] = chart
        chartReceivedElapsed[key] = receivedElapsed
        val base = repository.preparationBase()
        val stocks = base.stockList.map { if (it.id == chart.stockId) it.copy(charts = it.charts + (chart.range to points)) else it }
        if (repository.publish(repository.prepareCatalog(stocks, base))) {
            stocks.firstOrNull { it.id == chart.stockId }?.let { stockModels = stockModels + (it.id to it) }
        }
        val context = if (chart.basis == "underlying_share_reference" && instrument.quoteBasis != chart.basis) {
            DetailChartContext("The chart shows the underlying share price.")
        } else null
        mutableConnection.update { state ->
            state.copy(
                chartMessages = state.chartMessages - key,
                chartContexts = if (context != null) state.chartContexts + (key to context) else state.chartContexts - key,
            )
        }
    }

    // Charts kept from the last run, newest first, where no newer chart is held.
    fun restoreStartupCharts() {
        val wallNow = System.currentTimeMillis()
        val elapsedNow = SystemClock.elapsedRealtime()
        restoredStartupCharts.sortedWith(ReceivedAtDescending()).forEach { cached ->
            val key = cached.chart.stockId to cached.chart.range
            val receivedElapsed = elapsedNow - (wallNow - cached.receivedAtMillis)
            if (freshChartReceiptMillis(cached.chart, wallNow, cached.receivedAtMillis) != null &&
                (chartReceivedElapsed[key] ?: Long.MIN_VALUE) < receivedElapsed
            ) storeChart(cached.chart, receivedElapsed)
        }
    }

    fun expireOldData() {
        val catalog = mutableConnection.value.catalog ?: return
        val elapsedNow = SystemClock.elapsedRealtime()
        val prepared = prepareExpiredStocks(
            repository.preparationBase(), instrumentsById, catalog, elapsedNow - catalogReceivedElapsed, elapsedNow,
            chartReceivedElapsed, cachedFeaturedQuoteIds, System.currentTimeMillis(),
        ) ?: return
        repository.publish(prepared)
    }

    internal fun orderMarketEvent(event: MarketStreamEvent): OrderedMarketUpdate? = when (event) {
        is MarketStreamEvent.Catalog -> if (orderedCatalog.accept(event.sequence)) OrderedMarketUpdate.Catalog(event.catalog) else null
        is MarketStreamEvent.Chart -> OrderedMarketUpdate.Chart(event.chart)
        is MarketStreamEvent.Status, MarketStreamEvent.Heartbeat -> OrderedMarketUpdate.Transport(event)
    }

    fun streamInterrupted(failure: Exception) {
        if (BuildConfig.DEBUG) Log.w("ElevenMarketData", "Market stream interrupted", failure)
        mutableConnection.update { it.copy(message = "Market data interrupted · reconnecting", refreshFailed = true) }
    }

    /**
     * Runs while the app is visible: the market stream (opened again on each reconnect signal,
     * with a catalog snapshot beside it), expiry, network watch and chart prewarm.
     */
    suspend fun refreshWhileVisible(): Unit = coroutineScope {
        launch { expireWhileActive() }
        launch { watchMarketNetwork() }
        launch { chartPrewarmLoop(this@ElevenViewModel) }
        launch {
            for (wakeup in chartPrewarmWakeups) {
                prewarmChartBatch(this@ElevenViewModel, chartPrewarmTargets)
                featuredWarmup?.persistCharts(startupCharts())
            }
        }
        flow { emitStartSignal(); emitAll(reconnectSignals.receiveAsFlow()) }.collectLatest {
            coroutineScope {
                launch { refreshCatalog(dataClient) }
                if (featuredWarmup?.state?.value?.error == true) launch { featuredWarmup.refresh() }
                refreshWhileVisibleLoop(this@ElevenViewModel, dataClient)
            }
        }
    }

    // The one-day charts held, with their wall-clock receipt, for the next start.
    private fun startupCharts(): List<CachedStartupChart> {
        val wallNow = System.currentTimeMillis()
        val elapsedNow = SystemClock.elapsedRealtime()
        return chartHistory.filterKeys { it.second == ChartRange.ONE_DAY }.mapNotNull { (key, chart) ->
            chartReceivedElapsed[key]?.let { CachedStartupChart(chart, wallNow - (elapsedNow - it)) }
        }.sortedWith(ReceivedAtDescending())
    }

    fun ensureMarketWarmupTargets(instruments: List<LiveInstrument>): List<Pair<StockId, ChartRange>> =
        marketWarmupTargets(instruments)

    fun updateSubscription() {
        dataClient.subscribe(marketWarmSubscriptionIds(visibleStockIds.value.values.flatten().toSet(), chartPrewarmTargets))
    }

    fun prefetchMarketLogos(scope: CoroutineScope) {
        scope.launch { com.ixmerio.app.prefetchMarketLogos(marketLogoUrls(repository.catalog.value), getApplication()) }
    }

    fun hasFreshPrewarmedChart(key: Pair<StockId, ChartRange>): Boolean =
        chartReceivedElapsed[key]?.let { SystemClock.elapsedRealtime() - it < 300_000L } == true

    // The application's Featured warmup keeps the Featured one-day charts.
    fun isApplicationWarmTarget(key: Pair<StockId, ChartRange>): Boolean = key.second == ChartRange.ONE_DAY &&
        lastFeaturedCatalog?.instruments?.any { it.stock.id == key.first } == true

    suspend fun prewarmChart(key: Pair<StockId, ChartRange>) {
        if (hasFreshPrewarmedChart(key) || prewarmRequests[key]?.isActive == true) return
        val generation = chartGeneration[key]
        val request = viewModelScope.async { prewarmChartRequest(dataClient, key) }
        prewarmRequests[key] = request
        try {
            val chart = request.await()
            if (chartGeneration[key] == generation) acceptChart(chart)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // A failed prewarm is tried again on the next wakeup.
        } finally {
            if (prewarmRequests[key] === request) prewarmRequests.remove(key)
        }
    }

    /** Loads the chart the stock detail shows, unless a fresh one is held; a prewarm under way is awaited. */
    fun showChart(stockId: StockId, range: ChartRange) {
        val key = stockId to range
        if (hasFreshPrewarmedChart(key)) return
        mutableConnection.update { it.copy(chartMessages = it.chartMessages - key) }
        viewModelScope.launch {
            activeChart = key
            val generation = chartGeneration[key]
            try {
                val chart = awaitChartPrewarmOrLoad(prewarmRequests[key]) { loadLiveChart(dataClient, stockId.value, range) }
                if (chartGeneration[key] == generation) acceptChart(chart)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                mutableConnection.update { it.copy(chartMessages = it.chartMessages + (key to "Chart unavailable")) }
            } finally {
                if (activeChart == key) activeChart = null
            }
        }
    }

    // Startup loading; a failure (the backend out of reach) is tried again after 15 s.
    private fun ensureMarketWarmup() {
        viewModelScope.launch {
            while (true) {
                try {
                    ensureMarketWarmupBody(this, dataClient)
                    break
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: Exception) {
                    delay(15_000L)
                }
            }
        }
    }

    init {
        if (isLive) {
            featuredWarmup?.let { warmup ->
                warmup.start()
                viewModelScope.launch { observeFeaturedMarketWarmup(warmup, this@ElevenViewModel) }
            }
            ensureMarketWarmup()
            viewModelScope.launch { visibleStockIds.collect { updateSubscription() } }
        }
    }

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

internal suspend fun FlowCollector<Unit>.emitStartSignal() {
    // A single Unit that carries no data; only its arrival matters.
    emit(Unit)
}
