package com.ixmerio.app.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.ixmerio.app.data.MeteoraMarketToken
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd

@Composable
fun MeteoraMarketHeader() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RefText("Token", 15f, P.muted, modifier = Modifier.weight(1f))
        Box(Modifier.width(rd(186f)), contentAlignment = Alignment.CenterEnd) {
            RefText("24h vol", 15f, P.muted)
        }
    }
}

internal fun selectMeteoraMarketTokens(
    tokens: List<MeteoraMarketToken>,
    search: String,
    movement: MarketMovement,
    sort: MarketSort
): List<MeteoraMarketToken> {
    // Filtering out blanks matters because splitting an empty search yields one empty term; with
    // no terms left, every token matches. Example: "  sol  usd " gives ["sol", "usd"].
    val terms = search.trim().split("\\s+".toRegex()).filter { it.isNotBlank() }
    val filtered = tokens
        .filter { token ->
        // Every search term has to match the token's name or symbol.
        terms.all { term ->
            token.name.contains(term, ignoreCase = true) || token.symbol.contains(term, ignoreCase = true)
        }
    }
        .filter { token ->
            when (movement) {
                MarketMovement.ALL -> true
                // A null or zero change matches neither GAINERS nor LOSERS, so such tokens only
                // show under ALL.
                MarketMovement.GAINERS -> token.change24hPercent?.signum() == 1
                MarketMovement.LOSERS -> token.change24hPercent?.signum() == -1
            }
        }
    val metric = when (sort) {
        MarketSort.VOLUME_DESC, MarketSort.VOLUME_ASC -> { token: MeteoraMarketToken -> token.volume24hUsd }
        MarketSort.CHANGE_DESC, MarketSort.CHANGE_ASC -> { token: MeteoraMarketToken -> token.change24hPercent }
        else -> null
    }
    if (metric != null) {
        val descending = sort == MarketSort.VOLUME_DESC || sort == MarketSort.CHANGE_DESC
        // Tokens without a value always sort last, whatever the direction.
        return filtered.sortedWith { a, b ->
            val av = metric(a)
            val bv = metric(b)
            when {
                // Null checks come before the direction test so that descending order cannot move
                // tokens without a value to the front.
                av == null && bv == null -> 0
                av == null -> 1
                bv == null -> -1
                descending -> bv.compareTo(av)
                else -> av.compareTo(bv)
            }
        }
    }
    // Any other sort keeps the filtered input order.
    return when (sort) {
        // Lowercasing keeps capitalisation from changing the order.
        MarketSort.NAME_ASC -> filtered.sortedBy { it.name.lowercase() }
        MarketSort.NAME_DESC -> filtered.sortedByDescending { it.name.lowercase() }
        else -> filtered
    }
}
