/*
 * Sends an MFA-token request into the WebView page and turns the page's JSON reply into a typed
 * result. It waits for readiness (except for Ready events), serializes the request, may sync the
 * MFA token, and then dispatches a message event on the main thread. It then waits on a channel
 * stored under the request id in the handler's map until a reply string arrives or the timeout
 * ends. The reply is decoded as either an error or a SetMfaTokenResponse, and every failure
 * becomes IFrameResponse.Error with a fixed code.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.MfaSetTokenRequestData
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.jsonObject

/**
 * timeout is in milliseconds, as withTimeout takes it, and bounds only the dispatch and the wait
 * for the reply, not awaitReady.
 */
internal suspend inline fun RealWebViewHandler.sendSetMfaTokenRequest(
    iframeRequest: LanviraIFrameRequest<MfaSetTokenRequestData>,
    timeout: Long,
    mfaToken: String?,
): IFrameResponse<LanviraIFrameSuccessResponse.SetMfaTokenResponse> {
    // Only SetMfaToken, ClearMfa and Ready skip the token sync below.
    val shouldSkipSyncMfaToken = iframeRequest.event == LanviraEventType.SetMfaToken ||
        iframeRequest.event == LanviraEventType.ClearMfa ||
        iframeRequest.event == LanviraEventType.Ready

    // Check to see if the webview is ready before sending the request. If it isn't, wait until it is.
    if (iframeRequest.event != LanviraEventType.Ready) {
        val readyResult = awaitReady()

        // A failed readiness wait returns ready_request_timed_out before anything is serialized or
        // sent.
        if (readyResult.isFailure) {
            printErrorLog("Webview ready state failure while performing ${iframeRequest.event} request.")
            return IFrameResponse.Error("ready_request_timed_out", "The lanvira ready request timed out.")
        }
    }

    val serializedRequest: String? =
        try {
            json.encodeToString(iframeRequest)
        } catch (e: Exception) {
            printErrorLog("Error encoding iframe request: $e")
            null
        }

    if (serializedRequest == null) {
        printErrorLog("Couldn't serialize iframe request for ${iframeRequest.event} request.")
        return IFrameResponse.Error("request_not_serializable", "The lanvira IFrame request type is not serializable.")
    }

    // Sync the mfa token to the iFrame before sending the request when it's not a setMfaToken, clearMfa or ready request.
    if (!shouldSkipSyncMfaToken) {
        syncMfaTokenToIframe(mfaToken)
    }

    // The JSON text is spliced in as a JavaScript object literal, so page listeners receive the
    // request object itself as event.data.
    val floPayload = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"

    try {
        return withTimeout(timeout) {
            val requestId = iframeRequest.id
            val responseChannel: Channel<String> = Channel()

            // Registered before dispatch, so the channel for this id exists before the page sees
            // the request.
            requestToStringResponseChannelMap[requestId] = responseChannel

            // WebView methods such as evaluateJavascript must be called on the main thread.
            withContext(Dispatchers.Main) {
                printInternalLog("Dispatching event: $floPayload")

                webView.evaluateJavascript(floPayload, ReceivedValueCallback(this@sendSetMfaTokenRequest))
            }

            val result = responseChannel.receive()

            printLog("Received webview result! $result")

            // A reply like {"error":{"type":"t","message":"m"}} maps to Error("t","m"); non-object
            // JSON or a failed decode ends in response_not_deserializable.
            return@withTimeout try {
                // result can be an error or a success.
                if (json.parseToJsonElement(result).jsonObject.containsKey("error")) {
                    val error = json.decodeFromString<LanviraIFrameErrorResponse>(result)
                    printErrorLog("Error received in post message! $error")
                    IFrameResponse.Error(error.error.type, error.error.message)
                } else {
                    val success = json.decodeFromString<LanviraIFrameSuccessResponse.SetMfaTokenResponse>(result)
                    printLog("Success received in post message! $success")
                    IFrameResponse.Success(success)
                }
            } catch (e: Exception) {
                printErrorLog("We don't support the response type structure in the received message! Message: $result.\nError: ${e.message}")
                IFrameResponse.Error("response_not_deserializable", "The iFrame response couldn't be deserialized")
            }
        }
    } catch (e: TimeoutCancellationException) {
        // Reached when no reply arrives in time; with a timeout of 5000, that is 5000 ms after
        // withTimeout began.
        return IFrameResponse.Error("request_timed_out", "The lanvira IFrame request timed out.")
    }
}
