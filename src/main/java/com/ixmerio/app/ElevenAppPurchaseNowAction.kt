/*
 * Returns purchaseNow as a String callback bound to this view model.
 */
package com.ixmerio.app

internal fun ElevenViewModel.purchaseNowAction(): (String) -> Unit =
    ::purchaseNow
