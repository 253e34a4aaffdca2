package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.ClearMfaRequestData
import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject

/**
 * An extension function to send the clear mfa request to webview.
 *
 * @return The [IFrameResponse] that is associated with the clear mfa request.
 * */
internal suspend fun RealWebViewHandler.sendClearMfaRequest(
    request: LanviraIFrameRequest<ClearMfaRequestData>,
    requestTimeoutMillis: Long,
    mfaToken: String,
): IFrameResponse<LanviraIFrameSuccessResponse.ClearMfaResponse> {

    // Ready itself is exempt from waiting for readiness; a failed wait returns before anything is
    // encoded or sent.
    if (request.event != LanviraEventType.Ready) {
        if (awaitReady().isFailure) {
            printErrorLog("Webview ready state failure while performing ${request.event} request.")
            return IFrameResponse.Error(
                "ready_request_timed_out",
                "The lanvira ready request timed out.",
            )
        }
    }
    val serializedRequest: String? = try {
        json.encodeToString(
            LanviraIFrameRequest.serializer(ClearMfaRequestData.serializer()),
            request,
        )
    } catch (err: Exception) {
        printErrorLog("Error encoding iframe request: $err")
        null
    }
    if (serializedRequest == null) {
        printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
        return IFrameResponse.Error(
            "request_not_serializable",
            "The lanvira IFrame request type is not serializable.",
        )
    }
    // Events that set or clear the MFA token, and Ready, are sent without first pushing the
    // current token to the iframe.
    val shouldSkipSyncMfaToken = request.event == LanviraEventType.SetMfaToken ||
            request.event == LanviraEventType.ClearMfa ||
            request.event == LanviraEventType.Ready
    if (!shouldSkipSyncMfaToken) {
        syncMfaTokenToIframe(mfaToken)
    }

    return try {
        // The timeout covers channel registration, dispatch and the wait for a reply, not the
        // ready wait or serialization above.
        withTimeout(requestTimeoutMillis) {
            val requestId = request.id;

            // In the case of concurrent requests, map the request id to the channel, where the value is to be received.
            // In this way, when the webview receives a value, it'll know which channel to send the response to.
            val channelResponse = Channel<String>()
            // Registered before dispatch so a reply arriving right away finds its channel; a
            // duplicate id replaces the earlier entry.
            requestToStringResponseChannelMap[requestId] = channelResponse

            // Dispatch the request on the main thread.
            withContext(Dispatchers.Main) {
                val jsDispatchEvent =
                    "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
                printInternalLog("Dispatching event: $jsDispatchEvent")
                // This callback gets the script's own evaluation result; the iframe's reply
                // arrives on the channel.
                webView.evaluateJavascript(jsDispatchEvent) { receivedValue: String? ->
                    printLog("Performed lanvira i frame request received value: $receivedValue")
                }
            }

            // Now await for webview to receive a response on the channel associated with the request id.
            val result = channelResponse.receive() // suspends

            printLog("Received webview result! $result")
            try {
                // Classification is by key: any reply whose top-level object has an "error" key is
                // decoded as an error response, and if that decode fails the catch below reports
                // response_not_deserializable.
                if (json.parseToJsonElement(result).jsonObject.containsKey("error")) {
                    val responseDataError: LanviraIFrameErrorResponse =
                        json.decodeFromString(
                            LanviraIFrameErrorResponse.serializer(),
                            result,
                        )
                    printErrorLog("Error received in post message! $responseDataError")
                    IFrameResponse.Error(
                        responseDataError.error.type,
                        responseDataError.error.message,
                    )
                } else {
                    val responseData: LanviraIFrameSuccessResponse.ClearMfaResponse =
                        json.decodeFromString(
                            LanviraIFrameSuccessResponse.ClearMfaResponse.serializer(),
                            result,
                        )
                    printLog("Success received in post message! $responseData")
                    return@withTimeout IFrameResponse.Success(
                        responseData,
                    )
                }
            } catch (e: Exception) {
                printErrorLog("We don't support the response type structure in the received message! Message: $result.\nError: ${e.message}")
                return@withTimeout IFrameResponse.Error(
                    "response_not_deserializable",
                    "The iFrame response couldn't be deserialized",
                )
            }
        }
    } catch (e: TimeoutCancellationException) {
        // withTimeout signals expiry with TimeoutCancellationException, a CancellationException,
        // so a timeout becomes request_timed_out; any other cancellation propagates.
        IFrameResponse.Error("request_timed_out", "The lanvira IFrame request timed out.")
    }
}
