/*
 * Shows a prediction-market screen. It fetches the market list and the wallet's positions, keeps
 * one market selected, then fetches that market's detail and renders its prices, facts and
 * positions. All state lives in the top composable, and two LaunchedEffects feed it through setter
 * lambdas passed to loadMarkets and loadDetail. Both loads run again each time the lifecycle
 * reaches STARTED and whenever the refresh counter is bumped. Selection comes from loadMarkets
 * (keep the current one or take the first) or from a tap in the markets sheet, and each change of
 * selectedId restarts the detail load.
 */
package com.ixmerio.app.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ixmerio.app.data.PantaMarket
import com.ixmerio.app.data.PantaPosition
import com.ixmerio.app.data.PantaPredictionApi
import com.ixmerio.app.ui.BrandLogo
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CancellationException

/**
 * Most state is keyed by userId, so switching user resets the list, selection, error and loading
 * flag. Positions also reset when the wallet changes, and detail and detailError reset whenever
 * selectedId changes. showMarkets and refresh survive all of these.
 */
@Composable
internal fun PantaPredictionScreen(
    onBack: () -> Unit,
    api: PantaPredictionApi?,
    userId: String?,
    walletAddress: String?,
    walletUsdc: BigDecimal?,
) {
    BackHandler(onBack = onBack)
    val lifecycleOwner = LocalLifecycleOwner.current
    var markets by remember(userId) { mutableStateOf(emptyList<PantaMarket>()) }
    var selectedId by remember(userId) { mutableStateOf<String?>(null) }
    var detail by remember(userId, selectedId) { mutableStateOf<PantaMarket?>(null) }
    var positions by remember(userId, walletAddress) { mutableStateOf(emptyList<PantaPosition>()) }
    var error by remember(userId) { mutableStateOf<String?>(null) }
    var detailError by remember(userId, selectedId) { mutableStateOf<String?>(null) }
    // Starts true so the first frame shows the loading text rather than the unavailable panel
    // before the effect has run.
    var loading by remember(userId) { mutableStateOf(true) }
    var showMarkets by remember { mutableStateOf(false) }
    // Its only job is to be an effect key: incrementing it from the Refresh button restarts both
    // LaunchedEffects.
    var refresh by remember { mutableIntStateOf(0) }

    LaunchedEffect(api, userId, walletAddress, lifecycleOwner, refresh) {
        // Without api or userId no request is made; loading is cleared so the unavailable panel
        // shows this message.
        if (api == null || userId == null) {
            loading = false
            error = "Prediction markets are unavailable."
            return@LaunchedEffect
        }
        // repeatOnLifecycle cancels the load when the screen drops below STARTED and runs it again
        // on return, so markets and positions reload each time the screen comes back to the
        // foreground.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // The selection lambda runs after setMarkets, so markets already holds the new list
            // here. With selection "b" and a new list [a, b], the selection stays "b"; with "c" or
            // null it becomes "a". An empty list yields null.
            loadMarkets(api, userId, walletAddress, { markets = it }, { first -> selectedId = selectedId?.takeIf { id -> markets.any { m -> m.marketId == id } } ?: first }, { positions = it }, { error = it }, { loading = it })
        }
    }
    // Keyed on selectedId, so picking another market cancels the running detail load and starts
    // one for the new id; a null selection loads nothing.
    LaunchedEffect(api, userId, selectedId, refresh, lifecycleOwner) {
        val id = selectedId ?: return@LaunchedEffect
        if (api == null || userId == null) return@LaunchedEffect
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            loadDetail(api, userId, id, { detail = it }, { detailError = it })
        }
    }

    // Prefer the loaded detail for the current selection, otherwise fall back to the list entry.
    val selected = detail?.takeIf { it.marketId == selectedId } ?: markets.firstOrNull { it.marketId == selectedId }
    // Only positions for the shown market reach the detail view.
    val selectedPositions = positions.filter { it.marketId == selectedId }
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        PantaPredictionHeader(onBack = onBack, walletUsdc = walletUsdc)
        Row(Modifier.fillMaxWidth().padding(horizontal = rd(16f), vertical = rd(10f)), verticalAlignment = Alignment.CenterVertically) {
            RefText("Prediction", 22f, PredictionPalette.white, FontWeight.Bold, Modifier.weight(1f))
            Box(
                Modifier.height(rd(40f)).predictionGlass()
                    .clickable(role = Role.Button) { showMarkets = true }
                    .semantics { contentDescription = "Browse prediction markets" }
                    .padding(horizontal = rd(16f)),
                contentAlignment = Alignment.Center,
            ) { RefText("Markets", 13f, PredictionPalette.white, FontWeight.Medium) }
        }
        // Weight 1 gives this area the space between the title row and the actions and footer, and
        // the detail scrolls inside it.
        Box(Modifier.fillMaxWidth().weight(1f).padding(horizontal = rd(16f)), contentAlignment = Alignment.TopStart) {
            // A selection wins over the loading and error states, so a refresh that fails after
            // markets were shown keeps showing them, because loadMarkets does not clear the list
            // on failure.
            if (selected != null) {
                PantaPredictionDetail(selected, selectedPositions, detailError, Modifier.fillMaxSize())
            } else if (loading) {
                RefText("Loading markets…", 16f, PredictionPalette.muted, modifier = Modifier.align(Alignment.Center))
            } else {
                // Reached when nothing is selected and nothing is loading: no api or user, a
                // failed load, or an empty market list, in which case the fallback text is used.
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    RefText("Markets unavailable", 20f, PredictionPalette.white, FontWeight.Bold)
                    Spacer(Modifier.height(rd(8f)))
                    RefText(error ?: "No markets are available right now.", 13f, PredictionPalette.muted, maxLines = 3)
                    Spacer(Modifier.height(rd(16f)))
                    Box(Modifier.height(rd(42f)).predictionGlass().clickable(role = Role.Button) { refresh += 1 }.padding(horizontal = rd(20f)), contentAlignment = Alignment.Center) {
                        RefText("Refresh", 13f, PredictionPalette.white, FontWeight.Medium)
                    }
                }
            }
        }
        PantaPredictionActions(selected)
        Box(Modifier.fillMaxWidth().padding(top = rd(8f), bottom = rd(16f)), contentAlignment = Alignment.Center) {
            RefText("Powered by Panta", 12f, PredictionPalette.white, FontWeight.Medium)
        }
    }
    // The sheet lists the same markets state that the selection logic reads.
    if (showMarkets) {
        PredictionSheet("Markets", onDismiss = { showMarkets = false }) {
            // When the list is empty, the text prefers the loading message, then the error, then a
            // fixed fallback.
            if (markets.isEmpty()) RefText(if (loading) "Loading markets…" else error ?: "No markets are available.", 14f, PredictionPalette.muted, maxLines = 3)
            else markets.forEachIndexed { index, market ->
                if (index > 0) Spacer(Modifier.height(rd(8f)))
                Column(
                    Modifier.fillMaxWidth().predictionGlass(RoundedCornerShape(rd(17f)))
                        .clickable(role = Role.Button) { selectedId = market.marketId; detail = null; showMarkets = false }
                        .padding(rd(14f))
                ) {
                    RefText(market.title, 15f, PredictionPalette.white, FontWeight.Medium, maxLines = 3)
                    Spacer(Modifier.height(rd(5f)))
                    // Falls back to the phase when the category is blank.
                    RefText(market.category.ifBlank { market.phase }, 12f, PredictionPalette.muted)
                }
            }
        }
    }
}

@Composable
private fun PantaPredictionHeader(onBack: () -> Unit, walletUsdc: BigDecimal?) {
    // Truncates rather than rounds: 12.349 shows as 12.34. A null balance shows a dash.
    val usdc = walletUsdc?.setScale(2, RoundingMode.DOWN)?.toPlainString() ?: "—"
    Row(Modifier.fillMaxWidth().height(rd(48f)).padding(horizontal = rd(16f)), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(rd(44f)).predictionGlass().clickable(role = Role.Button, onClick = onBack).semantics { contentDescription = "Back to stocks" },
            contentAlignment = Alignment.Center,
        ) { RefIcon("back", 23f, PredictionPalette.white) }
        Spacer(Modifier.width(rd(5f)))
        BrandLogo(Modifier.size(rd(25f)))
        Spacer(Modifier.width(rd(8f)))
        RefText("ELEVEN", 16f, PredictionPalette.white, FontWeight.Bold)
        Spacer(Modifier.weight(1f))
        Row(Modifier.height(rd(42f)).predictionGlass().padding(horizontal = rd(12f)), verticalAlignment = Alignment.CenterVertically) {
            RefText("Balance $usdc USDC", 13f, PredictionPalette.white, FontWeight.Medium)
        }
    }
}

/**
 * A detailError is shown under the prices while the data from the list entry or an earlier detail
 * stays visible.
 */
@Composable
private fun PantaPredictionDetail(market: PantaMarket, positions: List<PantaPosition>, detailError: String?, modifier: Modifier = Modifier) {
    Column(modifier.verticalScroll(rememberScrollState())) {
        Spacer(Modifier.height(rd(22f)))
        // Uppercased before ifBlank, so a blank category shows MARKET.
        RefText(market.category.uppercase(Locale.ROOT).ifBlank { "MARKET" }, 12f, PredictionPalette.muted, FontWeight.Medium)
        Spacer(Modifier.height(rd(8f)))
        RefText(market.title, 29f, PredictionPalette.white, FontWeight.Bold, maxLines = 4)
        Spacer(Modifier.height(rd(14f)))
        RefText(market.description, 14f, PredictionPalette.muted, maxLines = 5)
        Spacer(Modifier.height(rd(26f)))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(rd(10f)), verticalAlignment = Alignment.Top) {
            PantaOutcomePrice("YES", market.yesPrice, PredictionPalette.lime, Modifier.weight(1f))
            PantaOutcomePrice("NO", market.noPrice, PredictionPalette.red, Modifier.weight(1f))
        }
        if (detailError != null) {
            Spacer(Modifier.height(rd(10f)))
            RefText(detailError, 12f, PredictionPalette.muted)
        }
        Spacer(Modifier.height(rd(24f)))
        // Only the first character is capitalised, so "primary" becomes "Primary".
        PantaMarketFact("Phase", market.phase.replaceFirstChar { it.uppercase() })
        // Volume is truncated to whole units: 1234.99 shows "$1234 USDC". Both the row and its
        // spacer are omitted when the volume is null.
        market.volumeUsdc?.let { volume -> Spacer(Modifier.height(rd(10f))); PantaMarketFact("Volume", "$${volume.setScale(0, RoundingMode.DOWN).toPlainString()} USDC") }
        market.endTimeSeconds?.let { end ->
            Spacer(Modifier.height(rd(10f)))
            // Epoch seconds are formatted in the device's time zone with English month names;
            // remembering per end avoids rebuilding the formatter on every recomposition.
            val closes = remember(end) { DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US).withZone(ZoneId.systemDefault()).format(Instant.ofEpochSecond(end)) }
            PantaMarketFact("Closes", closes)
        }
        if (positions.isNotEmpty()) {
            Spacer(Modifier.height(rd(28f)))
            RefText("Your position", 17f, PredictionPalette.white, FontWeight.Bold)
            Spacer(Modifier.height(rd(10f)))
            // Each position gets one row: the side is uppercased and trailing zeros are stripped
            // from the shares, so 10.500 shows as "10.5". toPlainString keeps a value like 10 from
            // appearing as 1E+1 after stripping.
            positions.forEach { position ->
                PantaMarketFact(position.side.uppercase(Locale.ROOT), "${position.shares.stripTrailingZeros().toPlainString()} shares")
                Spacer(Modifier.height(rd(8f)))
            }
        }
        Spacer(Modifier.height(rd(20f)))
    }
}

/**
 * Turns a price fraction into a percentage with one decimal, half up: 0.625 gives "62.5%" and
 * 0.6249 (62.49) also gives "62.5%". A null price shows a dash.
 */
@Composable
private fun PantaOutcomePrice(label: String, price: BigDecimal?, color: Color, modifier: Modifier = Modifier) {
    Column(modifier.predictionGlass(RoundedCornerShape(rd(20f))).padding(rd(18f))) {
        RefText(label, 13f, color, FontWeight.Bold)
        Spacer(Modifier.height(rd(10f)))
        RefText(price?.multiply(BigDecimal(100))?.setScale(1, RoundingMode.HALF_UP)?.toPlainString()?.plus("%") ?: "—", 29f, PredictionPalette.white, FontWeight.Bold)
    }
}

@Composable
private fun PantaMarketFact(label: String, value: String) {
    // The label takes the remaining width and pushes the value to the right edge, where it may
    // wrap to two lines.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        RefText(label, 13f, PredictionPalette.muted, modifier = Modifier.weight(1f))
        RefText(value, 13f, PredictionPalette.white, FontWeight.Medium, maxLines = 2)
    }
}

@Composable
private fun PantaPredictionActions(market: PantaMarket?) {
    // Nothing is drawn until a market is selected.
    market ?: return
    // Exact, case-sensitive string matches; the result only chooses which note appears below the
    // buttons.
    val canTrade = market.phase == "primary" && market.status == "open"
    Column(Modifier.fillMaxWidth().padding(horizontal = rd(16f))) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(rd(10f)), verticalAlignment = Alignment.Top) {
            // The buy buttons have no click handler, and their accessibility text marks them as
            // unavailable.
            listOf("Buy YES" to PredictionPalette.lime, "Buy NO" to PredictionPalette.red).forEach { (label, color) ->
                Box(
                    Modifier.weight(1f).height(rd(54f)).background(color.copy(alpha = 0.22f), RoundedCornerShape(rd(30f))).border(rd(1f), color.copy(alpha = 0.42f), RoundedCornerShape(rd(30f)))
                        .semantics { contentDescription = "$label unavailable" },
                    contentAlignment = Alignment.Center,
                ) { RefText(label, 16f, color.copy(alpha = 0.65f), FontWeight.Bold) }
            }
        }
        Spacer(Modifier.height(rd(9f)))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            RefText(if (canTrade) "Trading is unavailable" else "This market is not open for primary orders", 12f, PredictionPalette.muted, maxLines = 2)
        }
    }
}

/**
 * Loads the markets, keeps the selected one if still listed (else selects the first), then the
 * wallet's positions. A failed position load
 * leaves the markets shown with no positions.
 */
private suspend fun loadMarkets(
    api: PantaPredictionApi,
    userId: String,
    wallet: String?,
    setMarkets: (List<PantaMarket>) -> Unit,
    setSelected: (String?) -> Unit,
    setPositions: (List<PantaPosition>) -> Unit,
    setError: (String?) -> Unit,
    setLoading: (Boolean) -> Unit,
) {
    // Set on every run, including lifecycle restarts and refreshes, but it only shows on screen
    // while no market is selected.
    setLoading(true)
    try {
        val markets = api.markets(userId)
        setMarkets(markets)
        setError(null)
        // The lambda passed in keeps an existing selection that is still listed, so this first id
        // is only a fallback.
        setSelected(markets.firstOrNull()?.marketId)
        // With a null wallet, positions become empty without a request, and a failed positions
        // call also becomes an empty list without touching the error.
        setPositions(
            wallet?.let {
                try {
                    api.positions(userId, it)
                } catch (failure: CancellationException) {
                    // Cancellation is rethrown so a lifecycle stop or key change ends the
                    // coroutine instead of being treated as a failed load.
                    throw failure
                } catch (failure: Exception) {
                    emptyList()
                }
            }.orEmpty(),
        )
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        // Only the error changes here; markets, selection and positions from an earlier run stay
        // in state.
        setError(failure.message ?: "Prediction markets are unavailable.")
    } finally {
        // The finally block also runs on cancellation, so loading is cleared when the screen stops
        // mid-load.
        setLoading(false)
    }
}

/**
 * On success it stores the market and clears the detail error. On failure it leaves any earlier
 * detail in place and records the message, which the detail view shows below the prices.
 */
private suspend fun loadDetail(
    api: PantaPredictionApi,
    userId: String,
    id: String,
    setDetail: (PantaMarket?) -> Unit,
    setDetailError: (String?) -> Unit,
) {
    try {
        setDetail(api.market(userId, id))
        setDetailError(null)
    } catch (failure: CancellationException) {
        // Rethrown for the same reason as in loadMarkets, so leaving STARTED or changing selection
        // stops this request.
        throw failure
    } catch (failure: Exception) {
        setDetailError(failure.message ?: "Prediction market details are unavailable.")
    }
}
