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
import kotlinx.serialization.json.jsonObject

/**
 * Sends one CreateAdditionalWallet iframe request and waits for its reply. Every failure comes
 * back as an IFrameResponse.Error and is never thrown.
 */
internal class IFrameRequestWithTimeout(
    private val request: LanviraIFrameRequest<CreateAdditionalWalletRequestData>,
    private val handler: RealWebViewHandler,
    private val timeout: Long,
) {
    suspend operator fun invoke(mfaToken: String): IFrameResponse<LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse> {
        // Wait until the webview is ready before sending any request other than Ready
        if (request.event != LanviraEventType.Ready) {
            val readyResult = handler.awaitReady()
            // If the webview never became ready, the request is not sent at all.
            if (readyResult.exceptionOrNull() != null) {
                handler.printErrorLog("Webview ready state failure while performing ${request.event} request.")
                return IFrameResponse.Error("ready_request_timed_out", "The lanvira ready request timed out.")
            }
        }

        // Prepare the request and the response
        val serializedRequest = try {
            // The payload is always encoded with the CreateAdditionalWalletRequestData serializer,
            // whatever the event is. An encoding exception becomes null and is then reported as
            // request_not_serializable.
            handler.json.encodeToString(LanviraIFrameRequest.serializer(CreateAdditionalWalletRequestData.serializer()), request)
        } catch (e: Exception) {
            handler.printErrorLog("Error encoding iframe request: $e")
            null
        }
        if (serializedRequest == null) {
            handler.printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
            return IFrameResponse.Error("request_not_serializable", "The lanvira IFrame request type is not serializable.")
        }

        // Sync the MFA token to the WebView iframe before sending the request,
        // except for SetMfaToken, ClearMfa and Ready requests
        val shouldSkipSyncMfaToken =
            request.event == LanviraEventType.SetMfaToken || request.event == LanviraEventType.ClearMfa || request.event == LanviraEventType.Ready
        if (!shouldSkipSyncMfaToken) {
            handler.syncMfaTokenToIframe(mfaToken = mfaToken)
        }

        return try {
            // The timeout covers registering, dispatching, waiting and decoding. When it expires
            // it throws a TimeoutCancellationException, which is mapped to request_timed_out below.
            withTimeout(timeout) {
                // Prepare HashMap response from request id
                val requestId = request.id
                // This is a rendezvous channel. receive suspends until a reply is sent for this
                // request id.
                val responseChannel = Channel<String>()
                // The channel is registered before dispatch, so a fast reply still finds it.
                handler.requestToStringResponseChannelMap[requestId] = responseChannel

                // On main thread _only_, call javascript to send postMessage to iframe
                withContext(Dispatchers.Main) {
                    // The serialized JSON is inlined as an object literal and becomes the event's
                    // data.
                    val jsDispatchEvent = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
                    handler.printInternalLog("Dispatching event: ${jsDispatchEvent}")
                    handler.webView.evaluateJavascript(jsDispatchEvent, JavascriptResultCallback(handler))
                }

                // Suspend function until we get the response from the event
                val response = responseChannel.receive()
                handler.printLog("Received webview result! $response")

                // On error or success, handle appropriately
                try {
                    // Any reply whose top-level object has an "error" key takes the error decoder. A
                    // decoding failure on either branch becomes response_not_deserializable.
                    if (handler.json.parseToJsonElement(response).jsonObject.containsKey("error")) {
                        val errorResponse = handler.json.decodeFromString(LanviraIFrameErrorResponse.serializer(), response)
                        handler.printErrorLog("Error received in post message! $errorResponse")
                        IFrameResponse.Error(errorResponse.error.type, errorResponse.error.message)
                    } else {
                        val successResponse = handler.json.decodeFromString(LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse.serializer(), response)
                        handler.printLog("Success received in post message! $successResponse")
                        IFrameResponse.Success(successResponse)
                    }
                } catch (ex: Exception) {
                    handler.printErrorLog("We don't support the response type structure in the received message! Message: $response.\nError: ${ex.message}")
                    IFrameResponse.Error("response_not_deserializable", "The iFrame response couldn't be deserialized")
                }
            }
        } catch (e: TimeoutCancellationException) {
            IFrameResponse.Error("request_timed_out", "The lanvira IFrame request timed out.")
        }
    }
}
