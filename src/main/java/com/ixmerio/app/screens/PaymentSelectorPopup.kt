/*
 * Shows nothing unless visible. Funded assets are those whose usdValue is above zero, with a null
 * value counted as zero. When any exist, they fill a wheel three rows tall that holds WHEEL_TURNS
 * copies of the list. PaymentAssetWheelScrollCollector watches scroll state and reads the newest
 * assets, active id and callback through rememberUpdatedState holders. Below the wheel, a list of
 * all assets is drawn, at most four rows tall.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import com.ixmerio.app.purchase.PurchasePaymentAsset
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd
import kotlin.jvm.internal.Ref

/** How many times the wheel repeats the funded assets; it starts in the middle. */
private const val WHEEL_TURNS = 40

/**
 * Chooses the asset that pays: a wheel of the funded assets (the row left at its center when a
 * scroll ends is chosen, or a tapped one), then every asset of the network, funded or not.
 */
@Composable
internal fun PaymentSelectorPopup(
    visible: Boolean,
    assets: List<PurchasePaymentAsset>,
    selectedId: String?,
    onDismiss: () -> Unit,
    onSelect: (PurchasePaymentAsset) -> Unit,
) {
    if (!visible) return
    val activeId = selectedId.orEmpty()
    val funded = assets.filter { (it.usdValue?.signum() ?: 0) > 0 }
    OrderSheet("Pay with", onDismiss) {
        if (funded.isNotEmpty()) {
            val rowHeight = 44f
            // The wheel opens halfway through its turns, at the active asset's position minus one,
            // so the active row lands second of the three visible rows, which is the center. For
            // example, with 3 funded assets and the active one at index 1: 3 × 20 + 1 − 1 = 60, so
            // item 61 sits in the center. If the active id is not found, indexOfFirst returns −1,
            // which is coerced to 0.
            val start = funded.size * (WHEEL_TURNS / 2) + funded.indexOfFirst { it.id == activeId }.coerceAtLeast(0) - 1
            val wheelState = rememberLazyListState(start.coerceAtLeast(0))
            val currentAssets = rememberUpdatedState(funded)
            val currentActiveId = rememberUpdatedState(activeId)
            val applySelection = rememberUpdatedState(onSelect)
            // The effect restarts when the funded list changes, and each launch gets a fresh
            // BooleanRef for the collector.
            LaunchedEffect(wheelState, funded) {
                snapshotFlow { wheelState.isScrollInProgress }.collect(
                    PaymentAssetWheelScrollCollector(Ref.BooleanRef(), funded, wheelState, currentAssets, currentActiveId, applySelection),
                )
            }
            val item = remember(funded, wheelState, activeId, onSelect) { PaymentAssetWheelItem(funded, rowHeight, wheelState, activeId, onSelect) }
            LazyColumn(Modifier.fillMaxWidth().height(rd(rowHeight * 3)), state = wheelState) {
                items(funded.size * WHEEL_TURNS) { i -> with(item) { invoke(i) } }
            }
            RefText("All tokens", 13f, P.muted)
        }
        val network = remember(assets, activeId, onSelect) { PaymentTokenDropdownItem(assets, activeId, onSelect) }
        // Height grows 56 per asset up to four rows, then stays there and scrolls. An empty asset
        // list gives zero height.
        LazyColumn(Modifier.fillMaxWidth().height(rd(56f * assets.size.coerceAtMost(4)))) {
            items(assets.size) { i -> with(network) { invoke(i) } }
        }
    }
}
