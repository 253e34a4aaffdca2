/*
 * Shows one LazyColumn in two modes. In stock mode the caller's rows pass through selectMarketRows
 * and the watchlist flag, with the query and flag owned by the caller. In Meteora mode the search,
 * movement and sort live in this composable's saveable state and feed selectMeteoraMarketTokens.
 * The header item always comes first. MeteoraMarketControlsDialog opens either from the header's
 * Meteora filter action or when a new meteoraFilterRequestNonce arrives. The set of stock ids
 * visible on screen is reported through onPagePositions each time it changes. That set is empty in
 * Meteora mode and when the screen leaves composition.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.R
import com.ixmerio.app.data.MeteoraMarketToken
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import com.ixmerio.core.stock.StockId
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The Stocks tab: the source selector and sortable header, the connection message, then the
 * stocks the query selects (only watched ones with watchlistOnly), or in Meteora mode the Meteora
 * tokens. The ids of the rows on screen are reported under the owner "markets".
 */
@Composable
fun MarketsScreen(
    stocks: List<PrimaryStockRow>,
    onOpen: (StockId) -> Unit,
    onWatch: (StockId) -> Unit,
    onFilter: () -> Unit,
    connectionMessage: String?,
    onRetry: (() -> Unit)?,
    onPagePositions: (String, Set<StockId>) -> Unit,
    marketQuery: MarketQuery,
    watchlistOnly: Boolean,
    onMarketQueryChange: (MarketQuery) -> Unit,
    meteoraTokens: List<MeteoraMarketToken>,
    meteoraLoading: Boolean,
    meteoraError: String?,
    onMeteoraRetry: () -> Unit,
    onMeteoraTokenSelect: () -> Unit,
    onMeteoraVisibilityChange: (Boolean) -> Unit,
    onOpenMeteoraToken: (MeteoraMarketToken) -> Unit,
    meteoraFilterRequestNonce: Int,
) {
    // rememberSaveable keeps the mode and the Meteora filters across activity recreation.
    var meteoraSelected by rememberSaveable { mutableStateOf(false) }
    var meteoraSearch by rememberSaveable { mutableStateOf("") }
    var meteoraMovement by rememberSaveable { mutableStateOf(MarketMovement.ALL) }
    var meteoraSort by rememberSaveable { mutableStateOf(MarketSort.DEFAULT) }
    // Plain remember, so an open Meteora dialog is not restored after recreation.
    var meteoraControls by remember { mutableStateOf(false) }
    // The saved nonce stops a repeat after recreation: the LaunchedEffect runs again on entering
    // composition, and without it a request already handled would reopen the dialog. For example,
    // if nonce 3 was handled and the activity is recreated, the saved value is still 3, so the
    // effect does nothing.
    var handledMeteoraFilterNonce by rememberSaveable { mutableStateOf(0) }
    LaunchedEffect(meteoraFilterRequestNonce) {
        // Zero means no request has been made. Only a positive nonce that differs from the last
        // one handled switches to Meteora and opens its controls.
        if (meteoraFilterRequestNonce > 0 && meteoraFilterRequestNonce != handledMeteoraFilterNonce) {
            handledMeteoraFilterNonce = meteoraFilterRequestNonce
            meteoraSelected = true
            meteoraControls = true
        }
    }
    // This runs on first composition too, so the caller hears the initial false as well as every
    // later switch.
    LaunchedEffect(meteoraSelected) { onMeteoraVisibilityChange(meteoraSelected) }
    // The list is recomputed only when one of the three keys changes. The watchlist filter runs
    // after selection and sorting, so the sorted order is kept. With playableOnly false, rows
    // without a price stay in the list.
    val rows = remember(stocks, marketQuery, watchlistOnly) {
        selectMarketRows(stocks, marketQuery, playableOnly = false).filter { !watchlistOnly || it.watched }
    }
    val tokens = remember(meteoraTokens, meteoraSearch, meteoraMovement, meteoraSort) {
        selectMeteoraMarketTokens(meteoraTokens, meteoraSearch, meteoraMovement, meteoraSort)
    }
    // Any of the three fields away from its default counts as filtered. Unlike stock mode, a
    // non-default sort counts here too. The value marks the header's filter control.
    val meteoraFiltered = meteoraSearch.isNotBlank() || meteoraMovement != MarketMovement.ALL || meteoraSort != MarketSort.DEFAULT
    val listState = rememberLazyListState()
    // The collector below runs for a long time. Reading the callback through rememberUpdatedState
    // means it always calls the latest onPagePositions without restarting.
    val reportPositions by rememberUpdatedState(onPagePositions)
    // The flow restarts on each mode switch. In Meteora mode it emits an empty set. In stock mode,
    // only items whose key is a String count, which covers the stock rows keyed by their id value.
    // distinctUntilChanged drops scroll frames that leave the visible set the same.
    LaunchedEffect(listState, meteoraSelected) {
        snapshotFlow {
            if (meteoraSelected) emptySet()
            else listState.layoutInfo.visibleItemsInfo.mapNotNull { (it.key as? String)?.let(::StockId) }.toSet()
        }.distinctUntilChanged().collect { reportPositions("markets", it) }
    }
    // onDispose runs once, when the screen leaves composition, and clears this owner's report so
    // no stale ids remain.
    DisposableEffect(Unit) { onDispose { reportPositions("markets", emptySet()) } }
    LazyColumn(
        Modifier.fillMaxSize().background(WalletStyle.background),
        state = listState,
        contentPadding = PaddingValues(start = rd(20f), end = rd(20f), top = rd(12f), bottom = rd(110f)),
    ) {
        item(contentType = "header") {
            // The filter highlight counts different things in each mode. In stock mode it counts
            // the watchlist flag, a movement filter (marketQuery.filtered) or non-blank text, but
            // not sort or source. In Meteora mode it uses meteoraFiltered. Selecting Meteora also
            // calls onMeteoraTokenSelect, and leaving it does not.
            MarketsHeaderItem(
                allFilterSelected = if (meteoraSelected) meteoraFiltered else watchlistOnly || marketQuery.filtered || marketQuery.text.isNotBlank(),
                meteoraSelected = meteoraSelected,
                onMeteoraSelected = { selected ->
                    meteoraSelected = selected
                    if (selected) onMeteoraTokenSelect()
                },
                onFilter = onFilter,
                query = marketQuery,
                onQueryChange = onMarketQueryChange,
                onMeteoraFilter = { meteoraControls = true },
                meteoraFiltered = meteoraFiltered,
                watchlistOnly = watchlistOnly,
            )
            // The connection notice appears only in stock mode with a non-empty message. Its Retry
            // button appears only when a retry action is supplied.
            if (!meteoraSelected && !connectionMessage.isNullOrEmpty()) {
                Row(Modifier.fillMaxWidth().padding(bottom = rd(8f)), verticalAlignment = Alignment.CenterVertically) {
                    RefText(connectionMessage, 13f, P.muted, modifier = Modifier.weight(1f), maxLines = 2)
                    if (onRetry != null) {
                        Box(Modifier.clip(CircleShape).background(WalletStyle.circle).clickable(role = Role.Button, onClick = onRetry)
                            .padding(horizontal = rd(14f), vertical = rd(9f))) { RefText("Retry", 13f) }
                    }
                }
            }
        }
        if (meteoraSelected) {
            // The status item always comes first and is given whether the unfiltered token list is
            // empty, so loading and error states show before any filtering.
            item(contentType = "status") { MeteoraMarketStatus(meteoraTokens.isEmpty(), meteoraLoading, meteoraError, onMeteoraRetry) }
            // Mint addresses serve as item keys, and LazyColumn requires keys to be unique within
            // the list.
            items(tokens, key = { it.mintAddress }, contentType = { "token" }) { token ->
                MeteoraMarketTokenRow(token, onOpenMeteoraToken)
            }
            // The no-matches row appears only when tokens exist but the filters exclude all of
            // them. Its Clear action resets the same three fields as the dialog's Reset.
            if (meteoraTokens.isNotEmpty() && tokens.isEmpty()) {
                item(contentType = "empty") {
                    MeteoraMarketNoMatches(onClear = {
                        meteoraSearch = ""
                        meteoraMovement = MarketMovement.ALL
                        meteoraSort = MarketSort.DEFAULT
                    })
                }
            }
        } else {
            // Rows are keyed by the stock id's value string. The position collector reads that
            // same string back into a StockId.
            items(rows, key = { it.stock.id.value }, contentType = { "stock" }) { row ->
                PrimaryStockRowItem(row, onOpen, onWatch)
            }
            // As in Meteora mode, the message appears only when there are stocks but none pass the
            // filters. The wording depends on the watchlist flag.
            if (stocks.isNotEmpty() && rows.isEmpty()) {
                item(contentType = "empty") {
                    RefText(if (watchlistOnly) "No watched stocks match" else "No matching stocks", 14f, WalletStyle.muted,
                        modifier = Modifier.padding(vertical = rd(18f)))
                }
            }
        }
    }
    if (meteoraControls) {
        // The dialog's callbacks write the saveable state directly. Those values are keys of the
        // tokens remember, so the list recomputes as the user edits.
        MeteoraMarketControlsDialog(
            search = meteoraSearch,
            onSearchChange = { meteoraSearch = it },
            movement = meteoraMovement,
            onMovementChange = { meteoraMovement = it },
            sort = meteoraSort,
            onSortChange = { meteoraSort = it },
            onReset = {
                meteoraSearch = ""
                meteoraMovement = MarketMovement.ALL
                meteoraSort = MarketSort.DEFAULT
            },
            onDismiss = { meteoraControls = false },
        )
    }
}

/** The list's sources as chips: every stock source, then Meteora. */
@Composable
fun MarketSourceSelector(
    source: MarketSource,
    meteoraSelected: Boolean,
    onStockSelected: (MarketSource) -> Unit,
    onMeteoraSelected: () -> Unit,
) {
    // The row scrolls sideways when the chips overflow. A stock chip is active only outside
    // Meteora mode and when it matches source, so exactly one chip is highlighted at a time.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(rd(6f))) {
        MarketSource.entries.forEach { entry ->
            SourceChip(entry.label, entry.icon, !meteoraSelected && source == entry) { onStockSelected(entry) }
        }
        SourceChip("Meteora", R.drawable.market_source_meteora, meteoraSelected, onMeteoraSelected)
    }
}

/**
 * Each chip has the Tab role and selected semantics for accessibility. The icon is decorative
 * (null description) because the label names the source, and ALL has no icon.
 */
@Composable
private fun SourceChip(label: String, icon: Int?, active: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.height(rd(38f)).clip(CircleShape).background(if (active) WalletStyle.cream else WalletStyle.circle)
            .semantics { selected = active }.clickable(role = Role.Tab, onClick = onClick).padding(horizontal = rd(12f)),
        horizontalArrangement = Arrangement.spacedBy(rd(6f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Image(painterResource(icon), contentDescription = null, modifier = Modifier.size(rd(18f)).clip(CircleShape))
        RefText(label, 14f, if (active) WalletStyle.ink else WalletStyle.white)
    }
}
