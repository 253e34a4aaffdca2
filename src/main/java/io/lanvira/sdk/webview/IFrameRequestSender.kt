/*
 * Sends one serialized request to the page in the WebView, suspends until its reply arrives, then
 * decodes the reply. A fresh channel is stored in the handler's map under the request id, and the
 * JavaScript event is then dispatched on the main thread. The reply received from that channel is
 * treated as an error when its top-level object has an "error" key.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject

internal class IFrameRequestSender(
    val handler: RealWebViewHandler,
    val request: LanviraIFrameRequest<*>,
    val serializedRequest: String
) {
    /**
     * Reified R lets the success branch decode straight into the caller's response type.
     */
    suspend inline fun <reified R : LanviraIFrameSuccessResponse> send(): IFrameResponse<R> {
        val requestId = request.id

        // Prepare HashMap response from request id
        val responseChannel = Channel<String>()
        // Registered before dispatch so that an immediate reply already finds its channel.
        handler.requestToStringResponseChannelMap[requestId] = responseChannel

        // On main thread _only_, dispatch the request event to the iframe
        withContext(Dispatchers.Main) {
            // The serialized JSON is spliced in as is, becoming the object literal for the event's
            // data.
            val jsDispatchEvent = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
            handler.printInternalLog("Dispatching event: ${jsDispatchEvent}")
            handler.webView.evaluateJavascript(jsDispatchEvent, JavascriptResultCallback(handler))
        }

        // Suspends with no time limit until a string is sent to this channel.
        val response = responseChannel.receive()
        handler.printLog("Received webview result! $response")

        // On error or success, handle appropriately
        return try {
            // A reply whose top-level object has an "error" key picks the error decoder. Any
            // decoding exception is mapped to response_not_deserializable.
            if (handler.json.parseToJsonElement(response).jsonObject.containsKey("error")) {
                val errorResponse = handler.json.decodeFromString(LanviraIFrameErrorResponse.serializer(), response)
                handler.printErrorLog("Error received in post message! $errorResponse")
                IFrameResponse.Error(errorResponse.error.type, errorResponse.error.message)
            } else {
                val successResponse = handler.json.decodeFromString<R>(response)
                handler.printLog("Success received in post message! $successResponse")
                IFrameResponse.Success(successResponse)
            }
        } catch (ex: Exception) {
            handler.printErrorLog("We don't support the response type structure in the received message! Message: $response.\nError: ${ex.message}")
            IFrameResponse.Error("response_not_deserializable", "The iFrame response couldn't be deserialized")
        }
    }
}
