/*
 * Formats dollar amounts for display with US separators.
 */
package com.ixmerio.app.screens

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

fun predictionMoney(value: Double, decimals: Boolean = true): String {
    // For example, 1234.56 gives $1,234.56, or $1,235 when decimals is false.
    val formatter = DecimalFormat(if (decimals) "#,##0.00" else "#,##0", DecimalFormatSymbols(Locale.US))
    return "$${formatter.format(value)}"
}
