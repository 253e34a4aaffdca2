/*
 * Wraps the view model's refreshPurchaseOptions as a plain no-argument callback.
 */
package com.ixmerio.app

internal class RefreshPurchaseOptions(private val viewModel: ElevenViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshPurchaseOptions()
}
