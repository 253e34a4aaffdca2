/*
 * Returns requestPurchaseQuote as a String callback bound to this view model.
 */
package com.ixmerio.app

internal fun ElevenViewModel.requestPurchaseQuoteAction(): (String) -> Unit =
    ::requestPurchaseQuote
