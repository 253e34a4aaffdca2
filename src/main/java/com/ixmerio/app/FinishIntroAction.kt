/*
 * Exposes activity.finishIntro as a plain () -> Unit callback.
 */
package com.ixmerio.app

internal class FinishIntroAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.finishIntro()
}
