/*
 * Exposes executePurchase on the captured view model as a no-argument callback.
 */
package com.ixmerio.app

internal class ExecutePurchase(private val viewModel: ElevenViewModel) : () -> Unit {
    override fun invoke() = viewModel.executePurchase()
}
