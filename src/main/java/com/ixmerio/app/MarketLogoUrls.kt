/*
 * Gathers distinct https logo URLs, skipping stocks whose id starts with "robinhood:".
 */
package com.ixmerio.app

import com.ixmerio.core.stock.Stock

internal fun marketLogoUrls(stocks: List<Stock>): List<String> = stocks
    .filterNot { it.id.value.startsWith("robinhood:") }
    .mapNotNull { stock -> stock.logo?.value?.takeIf { it.startsWith("https://") } }
    .distinct()
