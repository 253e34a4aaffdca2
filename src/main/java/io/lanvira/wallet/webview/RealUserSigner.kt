/*
 * Signs a message through the WebView iframe using the current authenticated session's access
 * token, returning the signature as a Base64 string or a failed Result carrying the iframe's error
 * message.
 */
package io.lanvira.wallet.webview

import io.lanvira.auth.LanviraAuth
import kotlin.io.encoding.Base64
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealUserSigner(
    private val webViewHandler: WebViewHandler,
    private val lanviraAuth: LanviraAuth,
) : UserSigner {
    override suspend fun signature(message: ByteArray): Result<String> {
        // The Result built in this block becomes the function's return value.
        return lanviraAuth.ensureAuthenticated { session ->
            val response = webViewHandler.signWithUserSigner(
                accessToken = session.accessToken,
                message = message
            )

            when (response) {
                is IFrameResponse.Success -> {
                    val data = response.value as LanviraIFrameSuccessResponse.UserSignerSignResponse
                    // The iframe returns raw signature bytes, which are Base64-encoded for the
                    // caller.
                    val signature = Base64.encode(data.data.signature)

                    Result.success(signature)
                }

                is IFrameResponse.Error -> {
                    Result.failure(Exception("Failed to sign message: ${response.message}"))
                }
            }
        }
    }
}
