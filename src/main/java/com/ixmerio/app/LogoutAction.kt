/*
 * Exposes controller.logout as a callback that takes no arguments.
 */
package com.ixmerio.app

import com.ixmerio.app.auth.LanviraAuthController

internal class LogoutAction(private val controller: LanviraAuthController) : () -> Unit {
    override fun invoke() = controller.logout()
}
