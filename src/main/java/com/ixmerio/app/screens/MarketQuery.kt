package com.ixmerio.app.screens

import androidx.annotation.DrawableRes
import com.ixmerio.app.R

/** Where a stock's token is issued; a stock id starts with its provider, as in "robinhood:…". */
enum class MarketSource(val label: String, val provider: String?, @DrawableRes val icon: Int?) {
    ALL("All", null, null),
    ROBINHOOD("Robinhood", "robinhood", R.drawable.market_source_robinhood),
    XSTOCKS("xStocks", "backed", R.drawable.market_source_backed),
    BACKPACK("Backpack", "backpack", R.drawable.market_source_backpack),
    PRESTOCKS("PreStocks", "prestocks", R.drawable.market_source_prestocks),
}

enum class MarketMovement(val label: String) { ALL("All"), GAINERS("Gainers"), LOSERS("Losers") }

enum class MarketSort { DEFAULT, VOLUME_DESC, VOLUME_ASC, CHANGE_DESC, CHANGE_ASC, NAME_ASC, NAME_DESC, PRICE_DESC, PRICE_ASC }

/** The stock list's search, source, movement filter and sort. */
data class MarketQuery(
    val source: MarketSource = MarketSource.ALL,
    val movement: MarketMovement = MarketMovement.ALL,
    val text: String = "",
    val sort: MarketSort = MarketSort.DEFAULT,
) {
    val filtered: Boolean get() = movement != MarketMovement.ALL
}

/**
 * The rows a query shows: from its source, matching every search term in symbol or name, moving
 * the chosen way, and (playableOnly) with a price; then sorted, rows without the sorted value
 * last. DEFAULT keeps the catalog's order.
 */
fun selectMarketRows(rows: List<PrimaryStockRow>, query: MarketQuery, playableOnly: Boolean): List<PrimaryStockRow> {
    val terms = query.text.trim().split("\\s+".toRegex()).filter { it.isNotBlank() }
    val selected = rows.filter { row ->
        val stock = row.stock
        val change = stock.quote.changePercent?.signum()
        (query.source.provider == null || stock.id.value.substringBefore(':') == query.source.provider) &&
            terms.all { stock.symbol.contains(it, ignoreCase = true) || stock.name.contains(it, ignoreCase = true) } &&
            when (query.movement) {
                MarketMovement.ALL -> true
                MarketMovement.GAINERS -> change == 1
                MarketMovement.LOSERS -> change == -1
            } &&
            (!playableOnly || stock.quote.price != null)
    }
    val metric = when (query.sort) {
        MarketSort.VOLUME_DESC, MarketSort.VOLUME_ASC -> { row: PrimaryStockRow -> row.volume24h }
        MarketSort.CHANGE_DESC, MarketSort.CHANGE_ASC -> { row: PrimaryStockRow -> row.stock.quote.changePercent }
        MarketSort.PRICE_DESC, MarketSort.PRICE_ASC -> { row: PrimaryStockRow -> row.stock.quote.price }
        MarketSort.NAME_ASC -> return selected.sortedBy { it.stock.name.lowercase() }
        MarketSort.NAME_DESC -> return selected.sortedByDescending { it.stock.name.lowercase() }
        MarketSort.DEFAULT -> return selected
    }
    val descending = query.sort in setOf(MarketSort.VOLUME_DESC, MarketSort.CHANGE_DESC, MarketSort.PRICE_DESC)
    return selected.sortedWith { a, b ->
        val av = metric(a)
        val bv = metric(b)
        when {
            av == null && bv == null -> 0
            av == null -> 1
            bv == null -> -1
            descending -> bv.compareTo(av)
            else -> av.compareTo(bv)
        }
    }
}

/** What the stock detail says about its chart, such as a chart of the underlying share price. */
data class DetailChartContext(val note: String)
