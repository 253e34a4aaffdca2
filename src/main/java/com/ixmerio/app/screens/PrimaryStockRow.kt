/*
 * Shows one stock as a tappable list row and supplies the number formatting the row uses. A row
 * holds the stock plus optional volume figures, and the row composable lays out logo, symbol and
 * name, price and change, 24-hour and net volume, and a watch star. Only the stock's id is passed
 * back, through the two callbacks. The formatters turn nullable BigDecimals into short US-locale
 * strings with a dash for null, and changeColor picks a colour from the sign.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.StockArtworkCache
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import com.ixmerio.core.stock.Stock
import com.ixmerio.core.stock.StockId
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** One stock in a list: the stock, its market type label, 24-hour volumes and whether it is watched. */
data class PrimaryStockRow(
    val stock: Stock,
    val ageLabel: String = "",
    val volume24h: BigDecimal? = stock.activity?.volume24h,
    val netVolume24h: BigDecimal? = stock.activity?.netVolume24h,
    val watched: Boolean = false,
)

/**
 * Both the whole row and the star box are clickable, each with its own content description, so the
 * star can be toggled and announced apart from opening the stock.
 */
@Composable
fun PrimaryStockRowItem(row: PrimaryStockRow, onOpen: (StockId) -> Unit, onWatch: (StockId) -> Unit) {
    val stock = row.stock
    Row(
        Modifier.fillMaxWidth().height(rd(70f))
            .clickable(role = Role.Button) { onOpen(stock.id) }
            .semantics { contentDescription = "Open ${stock.symbol}" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StockLogo(stock, 32f)
        Spacer(Modifier.width(rd(8f)))
        Column(Modifier.weight(1f)) {
            RefText(stock.symbol, 18f, WalletStyle.white, FontWeight.SemiBold, maxLines = 1)
            // An empty ageLabel, which is the default, falls back to the stock's name for the
            // second line.
            RefText(row.ageLabel.ifEmpty { stock.name }, 14f, P.muted, maxLines = 1)
        }
        // Fixed widths for the two right-hand columns keep them aligned from row to row, and the
        // weighted name column takes whatever width is left.
        Column(Modifier.width(rd(104f)), horizontalAlignment = Alignment.End) {
            RefText(stockPrice(stock.quote.price), 17f, WalletStyle.white, maxLines = 1)
            RefText(stockPercent(stock.quote.changePercent), 14f, changeColor(stock.quote.changePercent), maxLines = 1)
        }
        Column(Modifier.width(rd(82f)), horizontalAlignment = Alignment.End) {
            RefText(compactUsd(row.volume24h), 15f, WalletStyle.white, maxLines = 1)
            RefText(compactUsd(row.netVolume24h), 13f, changeColor(row.netVolume24h), maxLines = 1)
        }
        Box(
            Modifier.size(rd(28f)).clickable(role = Role.Button) { onWatch(stock.id) }
                .semantics { contentDescription = if (row.watched) "Unwatch ${stock.symbol}" else "Watch ${stock.symbol}" },
            contentAlignment = Alignment.Center,
        ) { RefText(if (row.watched) "★" else "☆", 18f, if (row.watched) P.amber else P.muted) }
    }
}

/** The bundled company logo where the app has one, else the symbol's initials on a circle. */
@Composable
fun StockLogo(stock: Stock, size: Float) {
    Box(Modifier.size(rd(size)).clip(CircleShape).background(WalletStyle.circle), contentAlignment = Alignment.Center) {
        // A resource id of 0 is treated as no bundled logo and is filtered out before decoding. A
        // null bitmap from either step falls back to the initials.
        val bitmap = StockArtworkCache.companyResource(stock.symbol).takeIf { it != 0 }?.let(StockArtworkCache::bitmap)
        if (bitmap != null) {
            Image(bitmap, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // The initials are upper-cased in Locale.US, so the result does not depend on the
            // device locale. Badges larger than 48 get 22-size text and smaller ones 13.
            RefText(stock.symbol.take(2).uppercase(Locale.US), if (size > 48f) 22f else 13f, WalletStyle.cream, FontWeight.SemiBold)
        }
    }
}

/**
 * These symbols are shared by the price formatter so that grouping is always "," and the decimal
 * point "." whatever the device locale.
 */
private val symbols = DecimalFormatSymbols(Locale.US)

/** "$1,234.56"; a price under a dollar keeps four decimals. A missing price shows a dash. */
fun stockPrice(value: BigDecimal?): String {
    val price = value ?: return "—"
    // For example, 0.5 gives "$0.5000" and 1234.5 gives "$1,234.50".
    return "$" + DecimalFormat(if (price < BigDecimal.ONE) "#,##0.0000" else "#,##0.00", symbols).format(price)
}

/**
 * Zero counts as positive, so 0 shows "+0.00%". A negative value shows a Unicode minus before its
 * absolute value rounded half-up, so -1.235 gives "−1.24%".
 */
fun stockPercent(value: BigDecimal?): String {
    val percent = value ?: return "—"
    val sign = if (percent.signum() >= 0) "+" else "−"
    return "$sign${percent.abs().setScale(2, RoundingMode.HALF_UP).toPlainString()}%"
}

fun compactUsd(value: BigDecimal?): String {
    val amount = value ?: return "—"
    val size = amount.abs()
    // The unit is chosen on the absolute value so negative amounts scale too. Dividing by a power
    // of ten always ends, so divide needs no rounding mode here.
    val (scaled, unit) = when {
        // For example, 1,500,000,000 becomes 1.5 with unit "B", giving "$1.5B".
        size >= BigDecimal("1e9") -> amount.divide(BigDecimal("1e9")) to "B"
        size >= BigDecimal("1e6") -> amount.divide(BigDecimal("1e6")) to "M"
        size >= BigDecimal("1e3") -> amount.divide(BigDecimal("1e3")) to "K"
        else -> amount to ""
    }
    val sign = if (scaled.signum() < 0) "−" else ""
    // The sign goes before the dollar sign. Scaled amounts keep one decimal and plain amounts
    // none, so -2,345,678 gives "−$2.3M" and 950 gives "$950".
    return "$sign$" + scaled.abs().setScale(if (unit.isEmpty()) 0 else 1, RoundingMode.HALF_UP).toPlainString() + unit
}

/**
 * Null and zero both fall to the else branch and show muted.
 */
fun changeColor(value: BigDecimal?): Color = when (value?.signum()) {
    1 -> P.lime
    -1 -> P.pink
    else -> P.muted
}
