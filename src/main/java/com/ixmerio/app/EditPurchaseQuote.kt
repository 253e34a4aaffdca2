/*
 * Turns the view model's editPurchaseQuote into a reusable no-argument callback.
 */
package com.ixmerio.app

internal class EditPurchaseQuote(private val viewModel: ElevenViewModel) : () -> Unit {
    override fun invoke() = viewModel.editPurchaseQuote()
}
