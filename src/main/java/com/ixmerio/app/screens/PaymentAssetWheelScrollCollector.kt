/*
 * Selects the wheel row that settles nearest the viewport center once a scroll ends. A true flag
 * passed to emit sets the shared wasScrolling flag. The first false after that clears the flag and
 * picks the row. The list, active id and callback are read through State when a value arrives, so
 * the latest ones are used.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.ixmerio.app.purchase.PurchasePaymentAsset
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs

internal class PaymentAssetWheelScrollCollector(
    private val wasScrolling: Ref.BooleanRef,
    private val funded: List<PurchasePaymentAsset>,
    private val wheelState: LazyListState,
    private val currentAssetsState: State<List<PurchasePaymentAsset>>,
    private val activeIdState: State<String>,
    private val applySelectionState: State<(PurchasePaymentAsset) -> Unit>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val scrolling = value
        if (scrolling) {
            wasScrolling.element = true
        } else {
            if (wasScrolling.element && funded.isNotEmpty()) {
                wasScrolling.element = false
                // Once scrolling stops, the row nearest the viewport center is selected.
                val layout = wheelState.layoutInfo
                val center = (layout.viewportStartOffset + layout.viewportEndOffset) / 2
                val nearest = layout.visibleItemsInfo.minByOrNull { item ->
                    abs(item.offset + item.size / 2 - center)
                }
                if (nearest != null) {
                    // The row index wraps over the current asset list, and selection is applied
                    // only when the landed asset differs from the active one.
                    val landed = currentAssetsState.value[nearest.index % currentAssetsState.value.size]
                    if (landed.id != activeIdState.value) applySelectionState.value(landed)
                }
            }
        }
    }
}
