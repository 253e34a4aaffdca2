/*
 * On dispose, sets this owner's visible stock ids in the view model to an empty set.
 */
package com.ixmerio.app

import androidx.compose.runtime.DisposableEffectResult

private class VisibleMarketInterestDisposable(
    private val model: ElevenViewModel,
    private val owner: String
) : DisposableEffectResult {
    override fun dispose() {
        model.setVisibleStockIds(owner, emptySet())
    }
}
