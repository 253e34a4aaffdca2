/*
 * Runs one WebView request under a time limit and reports failures in readiness, serialization or
 * timing as IFrameResponse.Error values instead of throwing. Unless the request is itself Ready,
 * it first waits for the page to be ready. It then serializes the request, syncs the MFA token for
 * most event types, and hands off to exchangeSignMessage.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.SolanaSignMessageResponseData
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString

internal suspend fun RealWebViewHandler.signMessageWithTimeout(
    mfaToken: String,
    request: LanviraIFrameRequest<RpcRequestData>,
    timeout: Duration
): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignMessageResponseData>> {

    // Any failure from awaitReady, not only a timeout, is reported with the
    // ready_request_timed_out type.
    if (request.event != LanviraEventType.Ready) {
        val result = awaitReady()

        if (result.isFailure) {
            printErrorLog("Webview ready state failure while performing ${request.event} request.")
            return IFrameResponse.Error(
                type = "ready_request_timed_out",
                message = "The lanvira ready request timed out."
            )
        }
    }

    // Encoding errors become null here, so the check below returns a typed error instead of an
    // exception.
    val serializedRequest = try {
        json.encodeToString(request)
    } catch (e: Exception) {
        printErrorLog("Error encoding iframe request: $e")
        null
    }

    if (serializedRequest == null) {
        printErrorLog("Couldn't serialize iframe request for ${request.event} request.")

        return IFrameResponse.Error(
            type = "request_not_serializable",
            message = "The lanvira IFrame request type is not serializable."
        )
    }

    // For example, a SetMfaToken request skips the sync, while any event other than these three
    // pushes mfaToken to the page before the exchange.
    val shouldSkipSyncMfaToken =
        request.event == LanviraEventType.SetMfaToken || request.event == LanviraEventType.ClearMfa || request.event == LanviraEventType.Ready
    if (shouldSkipSyncMfaToken.not()) {
        syncMfaTokenToIframe(mfaToken)
    }

    // Only the exchange is bounded by timeout, so the ready wait and token sync above run outside
    // the limit.
    return try {
        withTimeout(timeout) {
            exchangeSignMessage(request, serializedRequest)
        }
    } catch (_: TimeoutCancellationException) {
        IFrameResponse.Error(
            type = "request_timed_out",
            message = "The lanvira IFrame request timed out."
        )
    }
}
