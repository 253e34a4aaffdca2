/*
 * Renders one dropdown row per network asset, marking the row whose id matches the selected id and
 * passing that asset to the callback on click.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixmerio.app.purchase.PurchasePaymentAsset

internal class PaymentTokenDropdownItem(
    private val networkAssets: List<PurchasePaymentAsset>,
    private val selectedId: String,
    private val onSelect: (PurchasePaymentAsset) -> Unit,
) {
    @Composable fun LazyItemScope.invoke(i: Int) {
        val option = networkAssets[i]
        PaymentTokenRow(
            asset = option,
            selected = option.id == selectedId,
            onClick = { onSelect(option) },
        )
    }

}
