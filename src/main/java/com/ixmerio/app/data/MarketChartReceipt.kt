/*
 * Resolves a chart's receipt time in epoch millis, falling back to a local time. Fresh means
 * positive, not after now, and under five minutes old.
 */
package com.ixmerio.app.data

internal fun originalChartReceiptMillis(
    chart: LiveChart,
    localReceiptMillis: Long,
): Long? = try {
    chart.receivedAt?.toEpochMilli() ?: localReceiptMillis
} catch (_: ArithmeticException) {
    null
}

internal fun freshChartReceiptMillis(
    chart: LiveChart,
    nowMillis: Long,
    localReceiptMillis: Long = nowMillis,
): Long? = originalChartReceiptMillis(chart, localReceiptMillis)?.takeIf { receivedAt ->
    receivedAt > 0
        && receivedAt <= nowMillis
        && nowMillis - receivedAt < 5 * 60_000
}
