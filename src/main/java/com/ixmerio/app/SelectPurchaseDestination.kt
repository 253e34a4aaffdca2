/*
 * Forwards a nullable destination straight to the view model's selectPurchaseDestination.
 */
package com.ixmerio.app

internal class SelectPurchaseDestination(private val viewModel: ElevenViewModel) : (String?) -> Unit {
    override fun invoke(destination: String?) = viewModel.selectPurchaseDestination(destination)
}
