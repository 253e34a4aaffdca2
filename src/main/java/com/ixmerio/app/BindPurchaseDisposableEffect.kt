/*
 * On disposal, clears the bound purchase for the order's side; route must be a VisualRoute.Order,
 * or the cast throws.
 */
package com.ixmerio.app

import androidx.compose.runtime.DisposableEffectResult

internal class BindPurchaseDisposableEffect(
    private val model: ElevenViewModel,
    private val route: VisualRoute
) : DisposableEffectResult {
    override fun dispose() {
        model.bindPurchase(null, (route as VisualRoute.Order).side)
    }
}
