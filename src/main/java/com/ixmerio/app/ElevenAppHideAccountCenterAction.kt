/*
 * Exposes the view model's hideAccountCenter as a bound no-argument callback.
 */
package com.ixmerio.app

internal fun ElevenViewModel.hideAccountCenterAction(): () -> Unit =
    ::hideAccountCenter
