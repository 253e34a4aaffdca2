/*
 * Exposes controller.retrySessionRestore as a function value that is invoked with no arguments.
 */
package com.ixmerio.app

import com.ixmerio.app.auth.LanviraAuthController

internal class RetrySessionRestoreAction(private val controller: LanviraAuthController) : () -> Unit {
    override fun invoke() = controller.retrySessionRestore()
}
