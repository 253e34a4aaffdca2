/*
 * Sends a user-signer sign request to the page in the WebView and returns its decoded reply.
 * Events other than Ready first await readiness. The request is then encoded to JSON, the MFA
 * token is synced unless the event is SetMfaToken, ClearMfa or Ready, and a message event carrying
 * the JSON is evaluated on the main thread. The reply comes back as a string through a channel
 * registered under the request id and is split on a top-level "error" key into an error or a
 * UserSignerSignResponse. Each failure stage yields IFrameResponse.Error with its own code.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.UserSignerSignRequestData

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.jsonObject

/**
 * Being inline, it reads the handler's json, webView, channel map and log functions directly;
 * timeout, in milliseconds, applies only after readiness and serialization.
 */
internal suspend inline fun RealWebViewHandler.sendUserSignerSignRequest(
    iframeRequest: LanviraIFrameRequest<UserSignerSignRequestData>,
    timeout: Long,
    mfaToken: String?,
): IFrameResponse<LanviraIFrameSuccessResponse.UserSignerSignResponse> {
    val shouldSkipSyncMfaToken = iframeRequest.event == LanviraEventType.SetMfaToken ||
        iframeRequest.event == LanviraEventType.ClearMfa ||
        iframeRequest.event == LanviraEventType.Ready

    // Check to see if the webview is ready before sending the request. If it isn't, wait until it is.
    if (iframeRequest.event != LanviraEventType.Ready) {
        val readyResult = awaitReady()

        // Fails fast with ready_request_timed_out; nothing is encoded or dispatched.
        if (readyResult.isFailure) {
            printErrorLog("Webview ready state failure while performing ${iframeRequest.event} request.")
            return IFrameResponse.Error("ready_request_timed_out", "The lanvira ready request timed out.")
        }
    }

    // Any encoding exception is logged and turned into null, which is handled just below as
    // request_not_serializable.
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

    val floPayload = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"

    try {
        return withTimeout(timeout) {
            val requestId = iframeRequest.id
            // Channel() has no buffer, so a send of the reply suspends until the receive below
            // picks it up.
            val responseChannel: Channel<String> = Channel()

            requestToStringResponseChannelMap[requestId] = responseChannel

            withContext(Dispatchers.Main) {
                printInternalLog("Dispatching event: $floPayload")

                webView.evaluateJavascript(floPayload, ReceivedValueCallback(this@sendUserSignerSignRequest))
            }

            // Suspends until a string is sent for this id; withTimeout cancels this wait when time
            // runs out.
            val result = responseChannel.receive()

            printLog("Received webview result! $result")

            // Only the presence of the key decides the branch: {"error":{...}} decodes as
            // LanviraIFrameErrorResponse and yields its type and message, while any other object
            // decodes as UserSignerSignResponse.
            return@withTimeout try {
                // result can be an error or a success.
                if (json.parseToJsonElement(result).jsonObject.containsKey("error")) {
                    val error = json.decodeFromString<LanviraIFrameErrorResponse>(result)
                    printErrorLog("Error received in post message! $error")
                    IFrameResponse.Error(error.error.type, error.error.message)
                } else {
                    val success = json.decodeFromString<LanviraIFrameSuccessResponse.UserSignerSignResponse>(result)
                    printLog("Success received in post message! $success")
                    IFrameResponse.Success(success)
                }
            } catch (e: Exception) {
                // A top-level array or string, or a decode mismatch, lands here.
                printErrorLog("We don't support the response type structure in the received message! Message: $result.\nError: ${e.message}")
                IFrameResponse.Error("response_not_deserializable", "The iFrame response couldn't be deserialized")
            }
        }
    } catch (e: TimeoutCancellationException) {
        // Handle the case where the request times out
        return IFrameResponse.Error("request_timed_out", "The lanvira IFrame request timed out.")
    }
}
