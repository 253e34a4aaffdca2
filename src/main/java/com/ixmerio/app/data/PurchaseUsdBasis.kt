/*
 * Enumerates the two bases a purchase's USD amount can take.
 */
package com.ixmerio.app.data

enum class PurchaseUsdBasis {
    QUOTE_ESTIMATE,

    STABLECOIN_EXACT,
}
