/*
 * Passes the chosen payment asset straight to the view model's selectPurchasePaymentAsset.
 */
package com.ixmerio.app

internal class SelectPurchasePaymentAsset(private val viewModel: ElevenViewModel) : (String) -> Unit {
    override fun invoke(paymentAsset: String) = viewModel.selectPurchasePaymentAsset(paymentAsset)
}
