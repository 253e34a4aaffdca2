/*
 * Adapts the view model's selectTab into a plain function that takes a tab.
 */
package com.ixmerio.app

internal class SelectTabFunction(
    private val viewModel: ElevenViewModel
) : (RootTab) -> Unit {
    override fun invoke(tab: RootTab) {
        viewModel.selectTab(tab)
    }
}
