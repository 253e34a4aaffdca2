/*
 * Wraps the handler's isMfaError check as a plain predicate over iframe responses.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse

internal class MfaErrorCheck(
    private val handler: RealWebViewHandler,
) : (IFrameResponse) -> Boolean {
    override fun invoke(response: IFrameResponse): Boolean = handler.isMfaError(response)
}
