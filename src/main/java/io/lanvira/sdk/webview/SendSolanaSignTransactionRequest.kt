package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.SolanaSignTransactionResponseData
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration

/**
 * Sends a Solana SignTransaction request to the lanvira iframe.
 *
 * This function will propagate it's own timeout error if the request doesn't receive a response from the web view
 * within the given time.
 *
 * @param request a request object that will be sent to the in-app web view.
 * @param timeout the time before returning a timeout error
 * @param mfaToken an existing MFA token used to pass step-up requirements.
 *
 * @return the iframe response, or an error response if the request fails or times out.
 */
internal suspend fun RealWebViewHandler.sendSolanaSignTransactionRequest(
    request: LanviraIFrameRequest<RpcRequestData>,
    timeout: Duration,
    mfaToken: String?,
): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignTransactionResponseData>> {
    // A Ready request is the readiness handshake itself, so it skips waiting on readiness. Every
    // other event waits first, and if that wait fails the request is never sent.
    if (request.event != LanviraEventType.Ready) {
        val readyState = awaitReady()

        if (readyState.isFailure) {
            printErrorLog("Webview ready state failure while performing ${request.event} request.")

            return IFrameResponse.Error(
                type = "ready_request_timed_out",
                message = "The lanvira ready request timed out.",
            )
        }
    }

    // An encoding failure becomes null here so the caller gets an error response instead of an
    // exception.
    val serializedRequest = try {
        json.encodeToString(
            LanviraIFrameRequest.serializer(RpcRequestData.serializer()),
            request,
        )
    } catch (e: Exception) {
        printErrorLog("Error encoding iframe request: $e")
        null
    }

    if (serializedRequest == null) {
        printErrorLog("Couldn't serialize iframe request for ${request.event} request.")

        return IFrameResponse.Error(
            type = "request_not_serializable",
            message = "The lanvira IFrame request type is not serializable.",
        )
    }

    // Sync the mfa token from the sdk to the js client, except for MFA and ready events.
    val shouldSkipSyncMfaToken =
        request.event == LanviraEventType.SetMfaToken ||
            request.event == LanviraEventType.ClearMfa ||
            request.event == LanviraEventType.Ready

    // The token sync happens before the request is sent.
    if (!shouldSkipSyncMfaToken) {
        syncMfaTokenToIframe(mfaToken)
    }

    return kotlin.runCatching {
        withTimeout(timeout) {
            sendSerializedRequest<SolanaSignTransactionResponseData>(request, serializedRequest)
        }
    }.getOrElse { timeoutError ->
        if (timeoutError is TimeoutCancellationException) {
            return@getOrElse IFrameResponse.Error(
                type = "request_timed_out",
                message = "The lanvira IFrame request timed out.",
            )
        }

        // Any failure other than the timeout reaches the caller unchanged.
        throw timeoutError
    }
}
