/*
 * Function object that opens the account center on the view model each time it is invoked.
 */
package com.ixmerio.app

internal class RootTabsAccountCenterAction(
    private val viewModel: ElevenViewModel
) : (() -> Unit) {
    override fun invoke() {
        viewModel.showAccountCenter()
    }
}
