/*
 * Draws the header of a markets list: a top row with a source picker and a rounded filter pill,
 * then either the Meteora header or a row of sortable stock column titles. It keeps no state of
 * its own, so every choice goes back through callbacks. The query is never changed in place; a
 * copy with a new source or sort is passed to onQueryChange. Whether Meteora is selected decides
 * which filter callback the pill calls, the pill's label and spoken description, and which header
 * is drawn below the top row.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd

/**
 * allFilterSelected only sets the pill's colours. The pill's label is worked out separately from
 * meteoraFiltered, watchlistOnly and the query, so the two can disagree.
 */
@Composable
internal fun LazyItemScope.MarketsHeaderItem(
    allFilterSelected: Boolean,
    meteoraSelected: Boolean,
    onMeteoraSelected: (Boolean) -> Unit,
    onFilter: () -> Unit,
    query: MarketQuery,
    onQueryChange: (MarketQuery) -> Unit,
    onMeteoraFilter: () -> Unit,
    meteoraFiltered: Boolean,
    watchlistOnly: Boolean
) {
    Column {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.weight(1f)) {
                // Picking a stock source first reports Meteora as off, then sends a query copy
                // with that source. Picking Meteora only reports true and leaves the query alone,
                // so the stock sort and search text are kept for when a stock source is chosen
                // again.
                MarketSourceSelector(
                    source = query.source,
                    meteoraSelected = meteoraSelected,
                    onStockSelected = { source ->
                        onMeteoraSelected(false)
                        onQueryChange(query.copy(source = source))
                    },
                    onMeteoraSelected = { onMeteoraSelected(true) }
                )
            }
            Spacer(Modifier.width(rd(8f)))
            Row(
                Modifier
                    .height(rd(38f))
                    .clip(CircleShape)
                    .background(if (allFilterSelected) WalletStyle.cream else WalletStyle.circle)
                    .clickable(role = Role.Button) {
                        // The one pill opens two different filters: onMeteoraFilter while Meteora
                        // is selected, otherwise onFilter.
                        if (meteoraSelected) onMeteoraFilter() else onFilter()
                    }
                    .semantics {
                        contentDescription = if (meteoraSelected) {
                            "Search and filter tokens"
                        } else {
                            "Search and filter stocks"
                        }
                    }
                    .padding(horizontal = rd(13f)),
                Arrangement.spacedBy(rd(7f)),
                Alignment.CenterVertically
            ) {
                // The text and the chevron share this colour so they contrast with the pill: ink
                // on cream when allFilterSelected, white on the circle colour otherwise.
                val foreground = if (allFilterSelected) WalletStyle.ink else WalletStyle.white
                RefText(
                    if (meteoraSelected) {
                        // For Meteora, only meteoraFiltered decides the label; the stock query's
                        // filters and text are ignored here.
                        when {
                            meteoraFiltered -> "Filters"
                            else -> "All"
                        }
                    } else when {
                        // Any one of these conditions turns the label to "Filters". For example,
                        // text "  " is blank, so with watchlistOnly and query.filtered false the
                        // label stays "All".
                        watchlistOnly || query.filtered || query.text.isNotBlank() -> "Filters"
                        else -> "All"
                    },
                    14f,
                    foreground
                )
                RefIcon("chevronDown", 11f, foreground)
            }
        }
        Spacer(Modifier.height(rd(14f)))
        if (meteoraSelected) {
            MeteoraMarketHeader()
        } else {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                RefText(
                    "Stock",
                    15f,
                    P.muted,
                    modifier = Modifier
                        .weight(1f)
                        .semantics { contentDescription = "Sort stocks by name" }
                        .clickable(role = Role.Button) {
                            // A tap from NAME_ASC gives NAME_DESC, and a tap from any other sort,
                            // price or volume included, gives NAME_ASC. So the first tap sorts A
                            // to Z and the next reverses it.
                            onQueryChange(
                                query.copy(
                                    sort = if (query.sort == MarketSort.NAME_ASC) {
                                        MarketSort.NAME_DESC
                                    } else {
                                        MarketSort.NAME_ASC
                                    }
                                )
                            )
                        }
                )
                Box(
                    Modifier
                        .width(rd(104f))
                        .semantics { contentDescription = "Sort stocks by price" }
                        .clickable(role = Role.Button) {
                            // Price starts descending. From any non-price sort a tap gives
                            // PRICE_DESC, and further taps alternate PRICE_ASC, PRICE_DESC.
                            onQueryChange(
                                query.copy(
                                    sort = if (query.sort == MarketSort.PRICE_DESC) {
                                        MarketSort.PRICE_ASC
                                    } else {
                                        MarketSort.PRICE_DESC
                                    }
                                )
                            )
                        },
                    Alignment.CenterEnd
                ) {
                    RefText("Price/Δ%", 15f, P.muted)
                }
                Row(
                    Modifier
                        .width(rd(82f))
                        .semantics { contentDescription = "Sort stocks by 24-hour volume" }
                        .clickable(role = Role.Button) {
                            // Volume follows the same pattern as price: the first tap gives
                            // VOLUME_DESC and then taps alternate with VOLUME_ASC.
                            onQueryChange(
                                query.copy(
                                    sort = if (query.sort == MarketSort.VOLUME_DESC) {
                                        MarketSort.VOLUME_ASC
                                    } else {
                                        MarketSort.VOLUME_DESC
                                    }
                                )
                            )
                        },
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This description tells what the column shows, while the enclosing row's
                    // description tells what tapping it does.
                    RefText(
                        "Vol/Net",
                        15f,
                        P.muted,
                        modifier = Modifier.semantics {
                            contentDescription = "24-hour trading volume and net buy volume"
                        }
                    )
                    Spacer(Modifier.width(rd(5f)))
                    // The chevron is drawn at the same colour whatever the current sort, so it
                    // does not show the sort direction.
                    RefIcon("chevronDown", 10f, P.muted)
                }
            }
        }
        Spacer(Modifier.height(rd(9f)))
    }
}
