/*
 * Draws one row of a looping payment-asset wheel, wrapping the lazy list index over the funded
 * assets so the list repeats. Each row fades by its distance from the viewport center, read from
 * the shared wheel state while drawing. Each row also offers radio-button selection and an
 * accessibility label built from the asset.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.ixmerio.app.purchase.PurchasePaymentAsset
import com.ixmerio.app.ui.rd
import kotlin.math.abs

internal class PaymentAssetWheelItem(
    private val funded: List<PurchasePaymentAsset>,
    private val rowHeight: Float,
    private val wheelState: LazyListState,
    private val selectedId: String,
    private val onSelect: (PurchasePaymentAsset) -> Unit,
) {
    /**
     * Row content for list index i, which wraps: with three funded assets, index 7 shows the asset
     * at position 1.
     */
    @Composable fun LazyItemScope.invoke(i: Int) {
        val asset = funded[i % funded.size]
        // Rows fade linearly with their distance from the viewport center.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(rd(rowHeight))
                .graphicsLayer {
                    val layout = wheelState.layoutInfo
                    // Rows that are not laid out have no info, so they fall to the fully faded
                    // case below.
                    val item = layout.visibleItemsInfo.firstOrNull { it.index == i }
                    val viewportCenter = (layout.viewportStartOffset +
                        layout.viewportEndOffset) / 2f
                    // Distance is measured in row heights and capped at one, so a row whose center
                    // sits half a row away gives 0.5.
                    val frac = if (item != null) {
                        val distance = abs(item.offset +
                            item.size / 2f - viewportCenter)
                        (distance / item.size).coerceIn(0f, 1f)
                    } else {
                        1f
                    }
                    // Alpha runs from 1 at the center down to 0.28 at one row or more away, so
                    // frac 0.5 gives 0.64.
                    alpha = 1f - 0.72f * frac
                }
                .selectable(
                    selected = asset.id == selectedId,
                    onClick = { onSelect(asset) },
                    role = Role.RadioButton,
                )
                .semantics(mergeDescendants = true) {
                    contentDescription = "${asset.symbol} on " +
                        "${asset.network.displayName}, ${paymentValueLabel(asset)}"
                    stateDescription = if (asset.id == selectedId) {
                        "Selected"
                    } else {
                        "Choose payment asset"
                    }
                },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            PaymentOption(asset, compact = true)
        }
    }

}
