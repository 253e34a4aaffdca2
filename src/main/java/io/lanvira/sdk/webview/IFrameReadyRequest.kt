/*
 * Sends one request into the WebView's iframe and returns the reply decoded as a ready response.
 * invoke first waits for the iframe to be ready, unless the request is itself the ready event. It
 * then encodes the request, pushes the MFA token for most events, and dispatches the JSON as a
 * window message event on the main thread. The reply string arrives through a channel registered
 * in the handler's map under the request id. Every failure, including the timeout, comes back as
 * an IFrameResponse.Error with its own type rather than as an exception.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.jsonObject

internal class IFrameReadyRequest(
    private val request: LanviraIFrameRequest<String?>,
    private val handler: RealWebViewHandler,
    private val timeout: Long
) {
    /**
     * As an operator, the object is called like a function with the current MFA token, and the
     * token is only used when the event is not one of the three that skip syncing.
     */
    suspend operator fun invoke(mfaToken: String): IFrameResponse<out LanviraIFrameSuccessResponse.IFrameReadyResponse> {
        // if the request is not the 'ready' event, block until the iframe is ready
        if (request.event != LanviraEventType.Ready) {
            val ready = handler.awaitReady()

            // Any failure from awaitReady is reported as ready_request_timed_out, whatever caused
            // it.
            if (ready.isFailure) {
                handler.printErrorLog("Webview ready state failure while performing ${request.event} request.")
                return IFrameResponse.Error(
                    type = "ready_request_timed_out",
                    error = "The lanvira ready request timed out."
                )
            }
        }

        // An encoding exception becomes null here, so the check below turns it into a
        // request_not_serializable error instead of letting it propagate.
        val serializedRequest = try {
            handler.json.encodeToString(request)
        } catch (e: Exception) {
            handler.printErrorLog("Error encoding iframe request: $e")
            null
        }

        if (serializedRequest == null) {
            handler.printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
            return IFrameResponse.Error(
                type = "request_not_serializable",
                error = "The lanvira IFrame request type is not serializable."
            )
        }

        // setting the mfa token, clearing the mfa token and the 'ready' event skip syncing the mfa token to the iframe
        val shouldSkipSyncMfaToken = if (
            request.event == LanviraEventType.SetMfaToken ||
            request.event == LanviraEventType.ClearMfa ||
            request.event == LanviraEventType.Ready
        ) {
            true
        } else {
            false
        }

        // For every other event the token is pushed before dispatch, so the iframe holds it when
        // it handles the request.
        if (!shouldSkipSyncMfaToken) {
                handler.syncMfaTokenToIframe(mfaToken)
        }

        // send the request to the iframe
        return try {
            // The timeout covers the channel registration, the dispatch and the wait for the
            // reply; on expiry receive is cancelled and the TimeoutCancellationException is caught
            // below as request_timed_out.
            withTimeout(timeout) {

                val requestId = request.id
                // A channel built without a capacity is a rendezvous channel, so receive suspends
                // until other code sends the reply for this request id.
                val responseChannel = Channel<String>()
                // add a receiving channel to the map
                handler.requestToStringResponseChannelMap[requestId] = responseChannel

                // Android WebView requires evaluateJavascript on the main thread, and afterwards
                // the block resumes on the caller's dispatcher to wait.
                withContext(Dispatchers.Main) {
                    // dispatch the serialized request to the webview as a message event
                    val jsDispatchEvent =
                        "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
                    handler.printInternalLog("Dispatching event: $jsDispatchEvent")
                    // The callback only logs the script's own return value; the iframe's reply
                    // comes back through the channel.
                    handler.webView.evaluateJavascript(
                        jsDispatchEvent,
                        ReceivedValueCallback(handler)
                    )
                }

                val result = responseChannel.receive()
                handler.printLog("Received webview result! $result")
                // A reply that is not a JSON object, such as a bare string or array, makes
                // jsonObject throw, and that also lands in the catch as
                // response_not_deserializable.
                try {
                    // Any reply whose top-level object has an "error" key is decoded as an error
                    // shape. If that fails, the catch returns response_not_deserializable.
                    if (handler.json.parseToJsonElement(result).jsonObject.containsKey("error")) {
                        val error = handler.json.decodeFromString<LanviraIFrameErrorResponse>(result)
                        handler.printErrorLog("Error received in post message! $error")
                        // For example, {"error":{"type":"t","message":"m"}} becomes
                        // IFrameResponse.Error("t", "m").
                        IFrameResponse.Error(error.error.type, error.error.message)
                    } else {
                        handler.json.decodeFromString<LanviraIFrameSuccessResponse.IFrameReadyResponse>(result)
                            .also {
                                handler.printLog("Success received in post message! $it")
                            }
                            .let {
                                IFrameResponse.Success(it)
                            }
                    }
                } catch (e: Exception) {
                    handler.printErrorLog("We don't support the response type structure in the received message! Message: $result.\nError: ${e.message}")
                    IFrameResponse.Error(
                        "response_not_deserializable",
                        "The iFrame response couldn't be deserialized"
                    )
                }
            }
        } catch (timeout: TimeoutCancellationException) {
            IFrameResponse.Error(
                type = "request_timed_out",
                error = "The lanvira IFrame request timed out."
            )
        }
    }
}
