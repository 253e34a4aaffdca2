/*
 * Turns a thrown error into an mfa_prompt_error iframe response.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse

internal object MfaPromptErrorMapper : (Throwable) -> IFrameResponse {
    /**
     * A null error message gets a fixed fallback text.
     */
    override fun invoke(error: Throwable): IFrameResponse = IFrameResponse.Error(
        "mfa_prompt_error",
        error.message ?: "Something went wrong when prompting the user to MFA.",
    )
}
